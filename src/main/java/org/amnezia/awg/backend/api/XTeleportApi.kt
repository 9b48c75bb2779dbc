/*
 * Declares the Retrofit endpoints of the backend API: authentication, profile, payments, tariffs,
 * services, orders, support tickets, signals, vouchers, feedback and client releases. Most methods
 * take the Authorization header value as their first argument, but the register, login,
 * password-reset, geoip, release and ruble checkout calls do not. Methods with plain return types
 * throw HttpException on a non-2xx status. The few that return Response<...> leave status handling
 * to the caller, as createSupportTicketTolerant does.
 */
package org.amnezia.awg.backend.api

import okhttp3.ResponseBody
import org.amnezia.awg.worker.HysteriaProfile
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface XTeleportApi {
    /**
     * Unauthenticated; AuthRepository stores the returned AuthResponse's accessToken and user.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    /**
     * The Unit result discards the body, but a non-2xx status still throws.
     */
    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest)

    /**
     * The token is sent verbatim as the Authorization header value, so any scheme prefix must
     * already be in the string; the same holds for every token parameter below.
     */
    @GET("user/profile")
    suspend fun getProfile(@Header("Authorization") token: String): User

    @POST("user/country")
    suspend fun updateCountry(@Header("Authorization") token: String, @Body request: CountryRequest)

    @POST("payments/charge")
    suspend fun chargePayment(
        @Header("Authorization") token: String,
        @Body request: PaymentChargeRequest,
    ): PaymentResponse

    @POST("payments/stripe/checkout-session")
    suspend fun createStripeCheckoutSession(
        @Header("Authorization") token: String,
        @Body request: StripeCheckoutSessionRequest,
    ): StripeCheckoutSessionResponse

    @POST("payments/stripe/customer-portal")
    suspend fun createStripePortal(
        @Header("Authorization") token: String,
        @Body request: StripePortalRequest,
    ): StripePortalResponse

    @GET("orders")
    suspend fun getOrders(@Header("Authorization") token: String): List<Order>

    /**
     * Both parameters are nullable, and Retrofit omits a null header or query value, so a call
     * with no arguments requests unfiltered tariffs without authentication.
     */
    @GET("tariffs")
    suspend fun getTariffs(
        @Header("Authorization") token: String? = null,
        @Query("group") group: String? = null,
    ): List<TariffDto>

    @POST("user/recovery")
    suspend fun updateRecovery(@Header("Authorization") token: String, @Body request: RecoveryRequest)

    @POST("user/purchase-tariff")
    suspend fun purchaseTariff(@Header("Authorization") token: String, @Body request: PurchaseTariffRequest): PurchaseTariffResponse

    @GET("user/vpn-keys")
    suspend fun getVpnKeys(@Header("Authorization") token: String): List<VpnKey>

    /**
     * name is URL-encoded by Retrofit and inserted as a single path segment.
     */
    @GET("user/vpn-config/{name}")
    suspend fun getVpnConfig(@Header("Authorization") token: String, @Path("name") name: String): String

    @GET("user/services")
    suspend fun getServices(@Header("Authorization") token: String): List<UserService>

    @POST("user/services/{id}/renew")
    suspend fun renewService(@Header("Authorization") token: String, @Path("id") id: String): RenewResponse

    /**
     * The caller must close the returned OkHttp ResponseBody after reading it.
     */
    @GET("user/services/{id}/config-download")
    suspend fun downloadServiceConfig(@Header("Authorization") token: String, @Path("id") id: String): ResponseBody

    @POST("orders/esim")
    suspend fun orderEsim(@Header("Authorization") token: String, @Body request: EsimOrderRequest): OrderResponse

    @POST("orders/rdp")
    suspend fun orderRdp(@Header("Authorization") token: String, @Body request: RdpOrderRequest): OrderResponse

    @GET("user/tickets")
    suspend fun getTickets(@Header("Authorization") token: String): List<SupportTicketResponse>

    /**
     * Returns the raw Response so createSupportTicketTolerant can check the status and parse the
     * body itself.
     */
    @POST("support/tickets")
    suspend fun createSupportTicketRaw(@Header("Authorization") token: String, @Body request: SupportTicketRequest): Response<ResponseBody>

    @POST("user/rdp/change-password")
    suspend fun requestRdpPasswordChange(@Header("Authorization") token: String, @Body request: RdpPasswordChangeRequest)

    @GET("signals")
    suspend fun getSignals(@Header("Authorization") token: String): SignalsResponse

    @POST("signals/{id}/acknowledge")
    suspend fun acknowledgeSignal(@Header("Authorization") token: String, @Path("id") id: String)

    @POST("user/bind-telegram")
    suspend fun bindTelegram(@Header("Authorization") token: String): BindTelegramResponse

    @POST("user/language")
    suspend fun updateLanguage(@Header("Authorization") token: String, @Body request: LanguageRequest)

    @POST("vouchers/redeem")
    suspend fun redeemVoucher(@Header("Authorization") bearerToken: String, @Body request: VoucherRedeemRequest): VoucherRedeemResponse

    @POST("vouchers/preview")
    suspend fun previewVoucher(@Header("Authorization") bearerToken: String, @Body request: VoucherPreviewRequest): PromoTerms

    @GET("user/purchased-vouchers")
    suspend fun purchasedVouchers(@Header("Authorization") bearerToken: String): List<PurchasedVoucher>

    /**
     * The leading slash makes Retrofit resolve this against the host root, ignoring any path in
     * the base URL.
     */
    @GET("/geoip")
    suspend fun getGeoIp(): GeoIpResponse

    @POST("user/change-password")
    suspend fun changePassword(@Header("Authorization") token: String, @Body request: ChangePasswordRequest)

    @POST("user/change-email")
    suspend fun changeEmail(@Header("Authorization") token: String, @Body request: ChangeEmailRequest)

    @POST("feedback")
    suspend fun submitFeedback(@Header("Authorization") token: String, @Body request: FeedbackRequest)

    @GET("user/hysteria-profiles")
    suspend fun getHysteriaProfiles(@Header("Authorization") token: String): List<HysteriaProfile>

    /**
     * Wrapped in Response, so a non-2xx status does not throw; the caller must check isSuccessful
     * and handle a possibly null body.
     */
    @GET("releases/latest")
    suspend fun getClientRelease(@Query("target") target: String): Response<ClientRelease>

    /**
     * Same endpoint as orderEsim, but returns the unconverted raw response and does not throw on
     * error statuses.
     */
    @POST("orders/esim")
    suspend fun sendEsimOrder(@Header("Authorization") token: String, @Body request: EsimOrderRequest): Response<ResponseBody>

    /**
     * Sent without an Authorization header.
     */
    @POST("payments/ruble/checkout")
    suspend fun getRublePaymentCheckoutUrl(@Body request: RublePaymentRequest): RublePaymentResponse

    @POST("user/rdp/{id}/password")
    suspend fun changeRdpPassword(@Header("Authorization") token: String, @Path("id") serviceId: String): RdpPasswordResponse

    /**
     * Same endpoint as downloadServiceConfig, and the caller must close the body the same way.
     */
    @GET("user/services/{id}/config-download")
    suspend fun downloadRdpConfig(@Header("Authorization") token: String, @Path("id") serviceId: String): ResponseBody
}
