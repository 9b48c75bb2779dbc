/*
 * Stand-in for the account server behind XTeleportApi, which lies outside this project. It serves the
 * API under /api/ and GeoIP at /geoip from memory; tariffs, vouchers, signals, VPN keys, Hysteria
 * profiles and releases come from data.json. Billing answers unpaid: checkouts lead to a page that
 * takes no payment, orders stay pending, and nothing here grants a service or premium.
 */
package org.amnezia.awg.stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.amnezia.awg.backend.api.AuthResponse
import org.amnezia.awg.backend.api.ClientRelease
import org.amnezia.awg.backend.api.EsimOrderRequest
import org.amnezia.awg.backend.api.GeoIpResponse
import org.amnezia.awg.backend.api.LanguageRequest
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.Order
import org.amnezia.awg.backend.api.OrderResponse
import org.amnezia.awg.backend.api.PromoTerms
import org.amnezia.awg.backend.api.PurchasedVoucher
import org.amnezia.awg.backend.api.RdpOrderRequest
import org.amnezia.awg.backend.api.RdpPasswordResponse
import org.amnezia.awg.backend.api.ReferralDecision
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.RublePaymentResponse
import org.amnezia.awg.backend.api.Signal
import org.amnezia.awg.backend.api.SignalsResponse
import org.amnezia.awg.backend.api.StripeCheckoutSessionRequest
import org.amnezia.awg.backend.api.StripeCheckoutSessionResponse
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.SupportTicketResponse
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.VoucherCode
import org.amnezia.awg.backend.api.VoucherPreviewRequest
import org.amnezia.awg.backend.api.VoucherRedeemRequest
import org.amnezia.awg.backend.api.VoucherRedeemResponse
import org.amnezia.awg.backend.api.VpnKey
import org.amnezia.awg.worker.HysteriaProfile

class XTeleportServer private constructor(private val data: Data) {
    private class Data(
        val tariffs: List<TariffDto>,
        val vouchers: List<Voucher>,
        val referral_codes: List<String>,
        val signals: List<Signal>,
        val vpn_keys: List<VpnKey>,
        val hysteria_profiles: List<HysteriaProfile>,
        val releases: List<ClientRelease>,
        val censorship_level: String,
        val marquee_text: String,
    )

    private class Voucher(val code: String, val kind: String, val message_en: String?, val message_ru: String?)

    private class Account(var user: User, val password: String) {
        val services = mutableListOf<UserService>()
        val orders = mutableListOf<Order>()
        val tickets = mutableListOf<SupportTicketResponse>()
        val acknowledged = mutableSetOf<String>()
    }

    /** A String body is sent as text, null as no body, anything else as JSON. */
    private class Reply(val code: Int, val body: Any? = null, val etag: String? = null)

    private val gson = Gson()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()

    // The server's single dispatcher thread runs every exchange, so the maps need no locking.
    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                route(exchange)
            } catch (e: Exception) {
                Reply(400, message("bad_request"))
            }
            val text = reply.body?.let { it as? String ?: gson.toJson(it) }
            exchange.responseHeaders.add("Content-Type", if (reply.body is String) "text/plain; charset=utf-8" else "application/json")
            reply.etag?.let { exchange.responseHeaders.add("ETag", it) }
            val bytes = text?.toByteArray()
            exchange.sendResponseHeaders(reply.code, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
            bytes?.let(exchange.responseBody::write)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val post = exchange.requestMethod == "POST"
        val path = exchange.requestURI.path
        val base = "http://${exchange.requestHeaders.getFirst("Host")}/api/"
        if (path == "/geoip") return exchange.remoteAddress.address.let { Reply(200, GeoIpResponse(country(it), it.hostAddress)) }
        val apiPath = path.removePrefix("/api/")
        val segments = apiPath.split('/')
        when {
            post && apiPath == "auth/register" -> return register(body(exchange))
            post && apiPath == "auth/login" -> return login(body(exchange))
            apiPath == "tariffs" -> return Reply(200, query(exchange, "group")?.let { group -> data.tariffs.filter { it.region_id == group } } ?: data.tariffs)
            apiPath == "releases/latest" -> return data.releases.find { it.target == query(exchange, "target") }?.let { Reply(200, it) } ?: notFound()
            post && apiPath == "payments/ruble/checkout" -> return Reply(200, RublePaymentResponse(true, checkoutUrl(base)))
            apiPath == "settings/config" -> return settings(exchange, base)
            segments.size == 2 && segments[0] == "keys" -> return data.vpn_keys.find { it.filename == segments[1] }?.let { Reply(200, it.content) } ?: notFound()
            segments[0] == "checkout" -> return Reply(200, "Payment is not available on this server; the order stays unpaid.")
        }
        val account = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return Reply(401, message("unauthorized"))
        return when {
            apiPath == "user/profile" -> Reply(200, account.user)
            apiPath == "user/services" -> Reply(200, account.services)
            segments.size == 4 && apiPath.startsWith("user/services/") && segments[3] == "config-download" ->
                account.services.find { it.ID == segments[2] }?.configContent?.let { Reply(200, it) } ?: notFound()
            post && segments.size == 4 && apiPath.startsWith("user/rdp/") && segments[3] == "password" -> changeRdpPassword(account, segments[2])
            apiPath == "orders" -> Reply(200, account.orders)
            post && apiPath == "orders/esim" -> body<EsimOrderRequest>(exchange).let {
                order(account, it.planId, null, it.deliveryMethod, it.contactDetails, it.firstName, it.lastName, it.countries)
            }
            post && apiPath == "orders/rdp" -> body<RdpOrderRequest>(exchange).let {
                order(account, it.planId, it.durationMonths, it.deliveryMethod, it.contactDetails)
            }
            // The session's order keeps the delivery details and stays unpaid.
            post && apiPath == "payments/stripe/checkout-session" -> body<StripeCheckoutSessionRequest>(exchange).let {
                val reply = order(account, it.planId, null, it.deliveryMethod, it.contactDetails)
                if (reply.code != 200) reply
                else Reply(200, StripeCheckoutSessionResponse(UUID.randomUUID().toString(), cardCheckoutUrl(), null, it.contactDetails != null))
            }
            apiPath == "user/tickets" -> Reply(200, account.tickets)
            post && apiPath == "support/tickets" -> {
                val request = body<SupportTicketRequest>(exchange)
                account.tickets += SupportTicketResponse(UUID.randomUUID().toString(), request.description, "open", null, Instant.now().toString())
                // Answered without a body, as createSupportTicketTolerant allows.
                Reply(201)
            }
            apiPath == "signals" -> Reply(200, SignalsResponse(data.signals.map { it.copy(acknowledged = it.id in account.acknowledged) }))
            post && segments.size == 3 && segments[0] == "signals" && segments[2] == "acknowledge" ->
                if (data.signals.any { it.id == segments[1] }) Reply(204).also { account.acknowledged += segments[1] } else notFound()
            post && apiPath == "user/language" -> Reply(204).also { account.user = account.user.copy(language = body<LanguageRequest>(exchange).language) }
            post && apiPath == "vouchers/preview" -> voucher(body<VoucherPreviewRequest>(exchange).code)
                ?.let { Reply(200, PromoTerms(it.kind, it.message_en, it.message_ru)) } ?: notFound()
            post && apiPath == "vouchers/redeem" -> redeem(body(exchange), base)
            apiPath == "user/purchased-vouchers" -> Reply(200, emptyList<PurchasedVoucher>())
            apiPath == "user/vpn-keys" -> Reply(200, data.vpn_keys.map { it.copy(url = base + "keys/" + it.filename) })
            apiPath == "user/hysteria-profiles" -> Reply(200, data.hysteria_profiles)
            else -> notFound()
        }
    }

    private fun register(request: RegisterRequest): Reply {
        if (request.username.isBlank() || request.password.isBlank()) return Reply(400, message("invalid_request"))
        if (accounts.any { it.user.login.equals(request.username, true) || request.email != null && it.user.email.equals(request.email, true) }) {
            return Reply(409, message("already_exists"))
        }
        val referral = request.promo_code?.let { code ->
            if (code.uppercase() in data.referral_codes) ReferralDecision("applied", code) else ReferralDecision("rejected")
        }
        val user = User(
            UUID.randomUUID().toString(), request.username, request.email, false, null, null, request.telegram,
            request.whatsapp, request.usdtTrc20, request.usdtSolana, request.language, 0.0,
            referred_by = referral?.promo_code,
        )
        val account = Account(user, request.password).also { accounts += it }
        return Reply(200, AuthResponse(issueToken(account), user, referral))
    }

    private fun login(request: LoginRequest): Reply {
        val account = accounts.find { (it.user.login == request.login || it.user.email == request.login) && it.password == request.password }
            ?: return Reply(401, message("invalid_credentials"))
        return Reply(200, AuthResponse(issueToken(account), account.user))
    }

    private fun issueToken(account: Account) = UUID.randomUUID().toString().also { tokens[it] = account }

    /** Orders stay pending and unpaid: no payment ever completes here. */
    private fun order(account: Account, planId: String, months: Int?, method: String?, contact: String?,
                      firstName: String? = null, lastName: String? = null, country: String? = null): Reply {
        val tariff = data.tariffs.find { it.id == planId } ?: return Reply(404, message("tariff_not_found"))
        val order = Order(
            UUID.randomUUID().toString(), account.user.id, tariff.service_type, planId, tariff.duration_days, months, method, contact,
            firstName, lastName, country, tariff.price, "unpaid", "pending", Instant.now().toString(),
        )
        account.orders += order
        return Reply(200, OrderResponse(true, order))
    }

    private fun changeRdpPassword(account: Account, id: String): Reply {
        val index = account.services.indexOfFirst { it.ID == id && it.serviceType == "RDP" }
        if (index < 0) return notFound()
        val password = UUID.randomUUID().toString().take(12)
        account.services[index] = account.services[index].copy(password = password)
        return Reply(200, RdpPasswordResponse(password))
    }

    private fun voucher(code: String) = data.vouchers.find { VoucherCode.normalize(it.code) == VoucherCode.normalize(code) }

    /** Every voucher here would grant paid time, so redeeming one always needs a checkout. */
    private fun redeem(request: VoucherRedeemRequest, base: String): Reply {
        val voucher = voucher(request.code) ?: return notFound()
        if (voucher.kind == "promo" && !request.confirm_promo) return Reply(409, message("promo_terms_required"))
        return Reply(200, VoucherRedeemResponse(checkoutUrl(base), "payment_required"))
    }

    private fun settings(exchange: HttpExchange, base: String): Reply {
        val document = mapOf(
            "key_urls" to data.vpn_keys.map { base + "keys/" + it.filename },
            "settings_servers" to listOf(base + "settings/config"),
            "configuration_mirrors" to emptyList<String>(),
            "censorship_level" to data.censorship_level,
            "marquee_text" to data.marquee_text,
        )
        val etag = "\"${Integer.toHexString(gson.toJson(document).hashCode())}\""
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) return Reply(304, etag = etag)
        return Reply(200, document, etag)
    }

    private fun checkoutUrl(base: String) = base + "checkout/" + UUID.randomUUID()

    /** Card checkout pages live on the payment provider's https host, which can't be reached here. */
    private fun cardCheckoutUrl() = "https://checkout-host.example/checkout/" + UUID.randomUUID()

    /** The country is the two-letter top-level domain of the caller's reverse DNS name, if any. */
    private fun country(address: InetAddress): String? =
        address.canonicalHostName.substringAfterLast('.', "").uppercase().takeIf { it.length == 2 && it.all(Char::isLetter) }

    private inline fun <reified T> body(exchange: HttpExchange): T = gson.fromJson(InputStreamReader(exchange.requestBody), T::class.java)

    private fun query(exchange: HttpExchange, name: String): String? = exchange.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }?.find { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    private fun message(text: String) = mapOf("message" to text)

    private fun notFound() = Reply(404, message("not_found"))

    companion object {
        /** Starts the server on the port (0 picks a free one) and returns it. */
        fun start(port: Int): HttpServer {
            val data = XTeleportServer::class.java.getResourceAsStream("/server/data.json")!!.reader().use {
                Gson().fromJson(it, Data::class.java)
            }
            val server = XTeleportServer(data)
            return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/", server::handle)
                start()
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = XTeleportServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Serving http://localhost:${server.address.port}/api/")
}
