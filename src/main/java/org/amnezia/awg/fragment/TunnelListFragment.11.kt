package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.session.SessionState
import org.amnezia.awg.backend.session.UserDataState
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.ConnectionStartupPolicy
import org.amnezia.awg.util.NotificationHelper
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.SignalSyncWorker

class TunnelListFragment : Fragment() {
    var binding: TunnelListFragmentBinding? = null

    // Переменные состояния из SharedPreferences
    private var userName = "guest"
    private var userToken: String? = null
    private var isGuestMode = true
    private var hasActiveTariff = false
    private var userWantsConnect = false
    private var usedSeconds = 0
    var isSessionExpiredDialogShown = false
    private var redModeTransitionJob: kotlinx.coroutines.Job? = null
    private var fallbackJob: Job? = null
    private var connectionJob: Job? = null
    private var isConnectingInProcess = false
    private var connectionGeneration = 0L

    companion object

    private fun logout() {
        lifecycleScope.launch {
            SignalSyncWorker.cancelAutomatic(requireContext())
            XTeleportSession.logout()
            try {
                XTeleportSession.rememberedCredentials.clear()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not swallowed by the catch-all
                // below; any other failure to clear remembered credentials is ignored and logout
                // continues.
                throw e
            } catch (_: Exception) {}
            XTeleportBillingCache.clear(requireContext())

            // Fields and the prefs below are reset to the same guest defaults, so a restart
            // restores guest mode.
            isGuestMode = true
            userName = "guest"
            userToken = null
            hasActiveTariff = false
            userWantsConnect = false
            usedSeconds = 0

            val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean("is_guest", true)
                .putString("user_name", "guest") 
                .putBoolean("has_tariff", false)
                .putBoolean("hasUnlimitedXpn", false)
                .putBoolean("user_wants_connect", false)
                .putInt("used_seconds", 0)
                .apply()

            // Runs after guest state is saved, so the disconnect sees no connect request.
            disconnectAll()
            updateUserInfoUI()
        }
    }

    /**
     * Вызывается после успешного входа: переносит в UI данные авторизованного пользователя
     * и его сервисы (учётка + список сервисов → entitlements).
     */
    fun onAuthSuccess(user: User) {
        // Precondition: the access token must already be stored before this is called; otherwise
        // this throws instead of opening the signed-in UI without a token.
        val freshToken = XTeleportSession.manager.currentToken()
            ?: throw IllegalStateException("Authenticated UI opened before accessToken was saved")

        userName = user.login
        userToken = freshToken
        isGuestMode = false
        isSessionExpiredDialogShown = false
        val cachedBilling = XTeleportBillingCache.load(requireContext())
            ?.takeIf { it.user.id == user.id }
        val services = cachedBilling?.services ?: emptyList()
        XTeleportSession.userData.setInitialUser(user, services)

        // Entitlements рассчитываются из пользователя и списка его сервисов.
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        XTeleportBillingCache.save(requireContext(), user, services)

        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        // Read after saveEntitlements and the billing cache save, so the flag comes from the
        // entitlements just written for this user. Logout resets this key to false.
        hasActiveTariff = prefs.getBoolean("hasUnlimitedXpn", false)

        prefs.edit().apply {
            putString("user_name", user.login)
            putBoolean("is_guest", false)
        }.apply()

        updateUserInfoUI()
        SignalSyncWorker.enqueueImmediate(requireContext())
        lifecycleScope.launch { refreshSignalsNow() }
        lifecycleScope.launch {
            // Under supervisorScope, one failing task does not cancel its siblings. Each result is
            // awaited in turn.
            supervisorScope {
                val service = async { XtpnConfigClient(requireContext()).checkAndUpdateService(CoreApi.get()) }
                val initialKeys = async {
                    XTeleportSession.manager.syncDecoyInitialDevices(
                        DesktopLiteApi(requireContext().applicationContext),
                        XTeleportDecoyKeyGenerator(),
                    )
                }
                val expiredOrphans = async {
                    XTeleportSession.manager.reconcileExpiredCredentialCleanup(
                        DesktopLiteApi(requireContext().applicationContext),
                    )
                }
                service.await()
                initialKeys.await()
                expiredOrphans.await()
            }
        }

        // The switch is checked before setTunnelState so the visible control already matches the
        // connect request.
        if (ConnectionStartupPolicy.shouldAutoConnectAfterAuthentication(true)) {
            binding?.tunnelSwitch?.isChecked = true
            setTunnelState(null, true)
        } else {
            userWantsConnect = false
            // Records a "don't connect" command and keeps its generation, then persists and shows
            // the disconnected state.
            connectionGeneration = ConnectionCommandStore.next(requireContext(), desired = false)
            savePersistentData()
            syncVisibleConnectionState(false)
        }

        val promptPrefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        if (!promptPrefs.getBoolean("has_seen_voucher_prompt", false)) {
            // The flag is written before the dialog is shown, so the voucher prompt appears at
            // most once even if this dialog is never answered.
            promptPrefs.edit().putBoolean("has_seen_voucher_prompt", true).apply()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.voucher_prompt_title)
                .setMessage(R.string.voucher_prompt_msg)
                .setPositiveButton(R.string.voucher_prompt_btn_yes) { _, _ ->
                    BillingDialogFragment().show(childFragmentManager, "billing")
                }
                .setNegativeButton(R.string.voucher_prompt_btn_no, null)
                .show()
        }
    }

    // Текущий токен сессии; null, если пользователь не авторизован.
    fun getUserToken(): String? = XTeleportSession.manager.currentToken()

    /**
     * Останавливает фоновые задачи подключения перед сборкой отчёта для поддержки.
     */
    fun prepareForSupportReport() {
        // Each job is cancelled and its reference dropped, and the in-progress flag is cleared, so
        // no connection step keeps running while the report is built.
        redModeTransitionJob?.cancel()
        redModeTransitionJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        connectionJob?.cancel()
        connectionJob = null
        isConnectingInProcess = false
    }

    fun getUserName(): String = userName

    private fun applyTariffState(user: User, services: List<UserService>) {
        // 1. Сохраняем entitlements и обновляем флаг тарифа
        XTeleportAccountState.saveEntitlements(requireContext(), user, services)
        hasActiveTariff = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .getBoolean("hasUnlimitedXpn", false)
        XTeleportBillingCache.save(requireContext(), user, services)

        // 2. Запускаем проверку пушей на истечение срока тарифа
        val prefs = requireContext().getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val expiredTimeStr = prefs.getString("premiumExpiresAt", null)
        NotificationHelper.checkAndTriggerExpirationPushes(requireContext(), expiredTimeStr)
    }

    fun refreshProfile() { lifecycleScope.launch { refreshProfileNow() } }

    // Загружает профиль и сервисы пользователя и применяет результат к UI.
    suspend fun refreshProfileNow() {
        // Without a token there is nothing to fetch, so the UI is left unchanged.
        if (XTeleportSession.manager.currentToken() == null) return
        when (val state = XTeleportSession.userData.refresh(
            { XTeleportSession.manager.fetchProfile() },
            { XTeleportSession.manager.fetchServices() },
        )) {
            is UserDataState.Content -> {
                applyTariffState(state.data.user, state.data.services)
                updateUserInfoUI()
                updateBottomStatus()
            }
            is UserDataState.SessionExpired -> handleSessionExpired()
            is UserDataState.NetworkError -> {
                // Falls back to 0 when there are no credentials. The value is used only in the log
                // line.
                val generation = XTeleportSession.manager.credentials()?.generation ?: 0L
                Log.w("TunnelList", "endpoint=user/profile,user/services generation=$generation state=NetworkError")
            }
            is UserDataState.Loading, UserDataState.Empty -> Unit
        }
    }

    fun handleSessionExpired() {
        // The flag stops a second dialog from stacking while one is open. The isAdded check keeps
        // requireContext from throwing after detach.
        if (!isAdded || isSessionExpiredDialogShown) return
        isSessionExpiredDialogShown = true
        userToken = null
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.session_expired_title)
            .setMessage(R.string.session_expired_message)
            .setPositiveButton(R.string.session_expired_login) { _, _ ->
                AuthDialogFragment.newInstance(false).show(childFragmentManager, "auth")
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                // The flag stays true while the session is still expired, so later expiry signals
                // do not reopen the dialog until the state changes.
                isSessionExpiredDialogShown = XTeleportSession.manager.state.value is SessionState.SessionExpired
            }
            .show()
    }

    fun applyRefreshedProfile(user: User, services: List<UserService>) {
        applyTariffState(user, services)
        updateUserInfoUI()
        updateBottomStatus()
    }

    fun showBillingDialog() {
        BillingDialogFragment().show(childFragmentManager, "billing")
    }

    /**
     * Повторно ставит загрузку конфига в очередь, если сессия авторизована,
     * а загрузка ключа требует повтора.
     */
    private fun retryRemoteKeySyncIfNeeded(context: Context) {
        // The config download is re-queued only when the session is authenticated and a key
        // download retry is pending.
        if (
            XTeleportSession.manager.state.value is SessionState.Authenticated &&
            RemoteKeyUpdateManager.needsDownloadRetry(context)
        ) {
            RemoteConfigWorker.enqueueImmediate(context)
        }
    }

}
