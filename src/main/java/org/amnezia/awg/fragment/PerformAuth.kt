/*
 * Sends one login or registration request for the auth dialog. On success it records the referral
 * promo result, saves the credentials, tells the parent tunnel list fragment and closes the
 * dialog. The dialog's isRegistering flag chooses both the request and the messages shown.
 * Failures become a toast, and an IOException also lets the parent offer an auth time extension.
 * CancellationException is rethrown at both catch levels so coroutine cancellation is never
 * reported as an error.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.util.AppLanguage
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Logs in or registers the user for `AuthDialogFragment`.
 */
internal suspend fun AuthDialogFragment.performAuth(
    loginInput: String,
    email: String,
    password: String,
    telegram: String,
    whatsApp: String,
    trc20: String,
    solana: String,
    promoCode: String
) {
    try {
        // The red-alert preparation runs only for login, and only when the current app language is
        // "ru", compared without regard to case.
        if (!isRegistering && AppLanguage.current(requireContext()).equals("ru", ignoreCase = true)) {
            (parentFragment as? TunnelListFragment)?.prepareRedAlertForAuthentication()
        }
        val registrationLanguage = AppLanguage.current(requireContext())
        val response = if (isRegistering) {
            XTeleportClient.auth.register(
                RegisterRequest(
                    username = loginInput,
                    email = email.ifBlank { null },
                    password = password,
                    telegram = telegram.ifBlank { null },
                    whatsapp = whatsApp.ifBlank { null },
                    usdtTrc20 = trc20.ifBlank { null },
                    usdtSolana = solana.ifBlank { null },
                    language = registrationLanguage,
                    promo_code = promoCode.ifBlank { null }
                )
            )
        } else {
            // Login sends only the login input and password; the other parameters are used just
            // for registration.
            XTeleportClient.auth.login(LoginRequest(loginInput, password))
        }
        if (isRegistering) {
            val referral = response.referral
            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            // equals on a nullable receiver returns false when referral or its status is null, so
            // a missing referral goes to the else branch and clears any stored promo code.
            if (referral?.status.equals("applied", ignoreCase = true)) {
                // The code confirmed by the server wins; the typed promo code is the fallback when
                // the server returns none.
                val confirmedPromo = referral?.promo_code ?: promoCode
                prefs.edit().putString("promo_code", confirmedPromo).apply()
                Toast.makeText(context, R.string.auth_referral_applied, Toast.LENGTH_LONG).show()
            } else {
                prefs.edit().remove("promo_code").apply()
                // The rejection toast appears only when the user typed a code, so a blank code
                // with status "rejected" is cleared without a message.
                if (promoCode.isNotBlank() && referral?.status.equals("rejected", ignoreCase = true)) {
                    Toast.makeText(context, R.string.auth_referral_rejected, Toast.LENGTH_LONG).show()
                }
            }
        }
        // A failed credential save is swallowed so it cannot send a successful auth down the error
        // path, but cancellation still propagates.
        try { XTeleportSession.rememberedCredentials.save(loginInput, password) }
        catch (e: CancellationException) { throw e }
        catch (_: Exception) {}
        (parentFragment as? TunnelListFragment)?.onAuthSuccess(response.user)
        Toast.makeText(context, getString(if (isRegistering) R.string.reg_success else R.string.auth_success), Toast.LENGTH_SHORT).show()
        // dismiss comes last, after the parent was notified and the toast was built with this
        // fragment's context.
        dismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val msg = if (e is HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            try {
                // A null error body becomes "", which JSONObject cannot parse, so the catch below
                // falls back to e.message. optString returns "" for a missing key, which the blank
                // case handles.
                val apiMsg = JSONObject(errorBody ?: "").optString("message")
                when {
                    // These are substring checks, so a message such as "error:
                    // invalid_credentials" also maps to the localized text.
                    apiMsg.contains("invalid_credentials") -> getString(R.string.auth_error_invalid_credentials)
                    apiMsg.contains("already_exists") -> getString(R.string.auth_error_already_exists)
                    apiMsg.isBlank() -> e.message ?: "Error"
                    else -> apiMsg
                }
            } catch (_: Exception) { e.message ?: "Error" }
        } else if (e is IOException) {
            getString(R.string.auth_error_network)
        } else {
            getString(R.string.auth_error_unknown, e.message ?: "Unknown")
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        // The extension offer follows the toast and happens only for network failures.
        if (e is IOException) (parentFragment as? TunnelListFragment)?.offerAuthTimeExtension()
    }
}
