/*
 * Sets up process-wide application state: the UI locale is chosen before resources load, and then,
 * in the main process only, the stores, tunnel manager and network watcher are built while the
 * backend is constructed on an IO coroutine. Callers reach the backend through the companion's
 * getBackend, which suspends until that construction succeeds or fails. A once-per-second monitor
 * loop adds connected time to a daily counter in shared preferences and stops the connections when
 * the limit is reached or the user no longer wants to connect. tunnelManager must be assigned
 * before the backend coroutine and the monitor start, because both read it.
 */
package org.amnezia.awg

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.work.Configuration
import com.google.android.material.color.DynamicColors
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.session.SessionState
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.config.Config
import org.amnezia.awg.configStore.FileConfigStore
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.util.Android9InstallMigration
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.NetworkState
import org.amnezia.awg.util.NetworkType
import org.amnezia.awg.util.RootShell
import org.amnezia.awg.util.ToolsInstaller
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.SignalSyncWorker

/**
 * Implementing Configuration.Provider makes WorkManager take its settings from
 * getWorkManagerConfiguration.
 */
class Application : android.app.Application(), Configuration.Provider {
    /**
     * Completed exactly once by the IO coroutine in onCreate, with the backend or with the
     * construction error, so every awaiting caller resumes either way.
     */
    private val futureBackend = CompletableDeferred<Backend>()
    /**
     * The shared Job lets the cancel in onTerminate stop every coroutine launched here, including
     * the endless monitor loop.
     */
    val coroutineScope = CoroutineScope(Job() + Dispatchers.Main.immediate)
    private lateinit var tunnelManager: TunnelManager
    lateinit var preferencesDataStore: DataStore<Preferences>
        private set
    lateinit var rootShell: RootShell
        private set
    lateinit var toolsInstaller: ToolsInstaller
        private set
    private var backend: Backend? = null
    private lateinit var networkState: NetworkState

    /**
     * Runs at construction, before attachBaseContext and onCreate, so the companion's get() works
     * from then on without holding the Application strongly.
     */
    init {
        weakSelf = WeakReference(this)
    }

    override fun attachBaseContext(base: Context) {
        val prefs = base.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val savedLang = prefs.getString("app_language", null)
        val supported = setOf("en", "ru", "de", "fa", "fr", "tr", "zh")
        val sysLang = Locale.getDefault().language
        // A saved language always wins; otherwise a supported system language is used, else "en".
        // For example, with nothing saved, system "de" gives "de" and system "ja" gives "en".
        val lang = savedLang ?: if (sysLang in supported) sysLang else "en"
        // Only fa, tr and zh get an explicit region; every other code becomes a language-only
        // Locale.
        val locale = when (lang) {
            "fa" -> Locale("fa", "IR")
            "tr" -> Locale("tr", "TR")
            "zh" -> Locale("zh", "CN")
            else -> Locale(lang)
        }
        Locale.setDefault(locale)
        val config = base.resources.configuration
        config.setLocale(locale)
        // Wrapping the base context is what makes this application's resources load in the chosen
        // locale.
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate() {
        Log.i(TAG, USER_AGENT)
        super.onCreate()
        // Runs in every process, before the process check below.
        XTeleportSession.initialize(this)

        val currentProcessName = getProcessName(this)
        // A null name counts as the main process; other processes return here and leave the
        // lateinit fields unset, so reading them there throws.
        if (currentProcessName != null && currentProcessName != packageName) {
            Log.i(TAG, "Skipping Amnezia initialization for process: $currentProcessName")
            return
        }

        Android9InstallMigration.runIfNeeded(this)

        // Directory creation runs off the main thread, and any failure is ignored.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                ToolsInstaller.RULES_DIR.mkdirs()
            } catch (_: Exception) { }
        }

        DynamicColors.applyToActivitiesIfAvailable(this)
        rootShell = RootShell(applicationContext)
        toolsInstaller = ToolsInstaller(applicationContext, rootShell)
        preferencesDataStore =
            PreferenceDataStoreFactory.create(produceFile = { applicationContext.preferencesDataStoreFile("settings") })
        // Below Q the night mode is read once from the current uiMode, while Q and above follow
        // the system continuously.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            runBlocking {
                // Тема по текущему режиму системы
                val nightMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                AppCompatDelegate.setDefaultNightMode(
                    if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) AppCompatDelegate.MODE_NIGHT_YES
                    else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        val configStore = FileConfigStore(applicationContext)
        tunnelManager = TunnelManager(configStore)
        tunnelManager.onCreate()

        // The callback receives the previous and new network type; listening only begins after the
        // backend exists.
        networkState = NetworkState(applicationContext) { old, new -> onNetworkChange(old, new) }

        // The network listener and the asset import start only after the backend exists. A failure
        // is logged, skips both and, if the backend was not built, fails getBackend's callers.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                backend = GoBackend(applicationContext)
                futureBackend.complete(backend!!)
                networkState.bindNetworkListener()
                ensureConfigsImported()
            } catch (e: Throwable) {
                Log.e(TAG, "Backend init failed", e)
                futureBackend.completeExceptionally(e)
            }
        }
        
        // Запуск мониторинга лимита для гостей
        startGuestTimerMonitor()

        // The session state is read once at startup, and only an authenticated session queues the
        // remote config worker.
        val sessionState = XTeleportSession.manager.state.value
        if (sessionState is SessionState.Authenticated) {
            RemoteConfigWorker.enqueue(this)
        }
        SignalSyncWorker.enqueuePeriodic(this)
        SignalSyncWorker.enqueueImmediate(this)
    }

    private suspend fun ensureConfigsImported() {
        val assetManager = assets
        try {
            // 1. Импортируем встроенные быстрые профили.
            RemoteKeyUpdateManager.importBundledFastProfiles(this, tunnelManager)

            // 2. Импортируем все .conf из assets/russia/: создаём новые туннели или обновляем конфиг существующих
            val currentTunnels = tunnelManager.getTunnels()
            val russiaFiles = assetManager.list("russia") ?: emptyArray()
            for (fileName in russiaFiles) {
                if (fileName.endsWith(".conf")) {
                    val tunnelName = "russia_" + fileName.removeSuffix(".conf")
                    val content = assetManager.open("russia/" + fileName).use { stream ->
                        stream.bufferedReader().readText()
                    }
                    // Content that does not start with [Interface] after trimming is skipped
                    // without parsing.
                    if (content.trim().startsWith("[Interface]")) {
                    val config =
                        Config.parse(content.byteInputStream())
                        // An existing tunnel with the same name keeps its identity and only
                        // receives the new config.
                        if (currentTunnels.get(tunnelName) == null) {
                            tunnelManager.create(tunnelName, config)
                        } else {
                            currentTunnels.get(tunnelName)!!.setConfigAsync(config)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import configs", e)
        }
    }

    /**
     * Возвращает, запущен ли сейчас сервис заданного класса.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If the query throws, the empty list makes the service count as not running.
        val runningServices = try {
            manager.getRunningServices(Integer.MAX_VALUE)
        } catch (e: Exception) {
            emptyList()
        }
        return runningServices.any { it.service.className == serviceClass.name }
    }

    /**
     * The loop polls about once per second on IO. While something is connected and
     * user_wants_connect is true, each tick adds one to used_seconds for today. For example, a
     * limit of 1800 plus a same-day extension of 600 triggers the stop on the tick where used
     * reaches 2400.
     */
    private fun startGuestTimerMonitor() {
        val sharedPrefs = getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        coroutineScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    // Определяем, поднят ли хоть один туннель
                    val tunnels = tunnelManager.getTunnels()
                    val anyTunnelUp = tunnels.any { it.state == Tunnel.State.UP }

                    // Дополнительно проверяем, запущен ли ClashService
                    val clashRunning = isServiceRunning(ClashService::class.java)

                    // Something counts as connected when any tunnel is UP or ClashService appears
                    // among the running services.
                    val anyConnected = anyTunnelUp || clashRunning
                    val userWantsConnect = sharedPrefs.getBoolean("user_wants_connect", false)

                    // With nothing connected, nothing is counted and no action is taken on this
                    // tick.
                    if (anyConnected) {
                        if (userWantsConnect) {
                            // Дневной лимит
                            val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                            val lastDate = sharedPrefs.getString("last_date", "") ?: ""
                            val isGuest = sharedPrefs.getBoolean("is_guest", true)
                            val hasUnlimitedXpn = sharedPrefs.getBoolean("hasUnlimitedXpn", false)

                            val limitSeconds = DailyTimeLimit.secondsFor(hasUnlimitedXpn, isGuest)
                            // The main screen's extension counts only on the day it was granted.
                            val extensionSeconds = if (sharedPrefs.getString("auth_time_extension_day", null) == DailyTimeLimit.dayKey()) sharedPrefs.getInt("auth_time_extension_seconds", 0) else 0
                                // A limit of -1 from DailyTimeLimit means time is not counted at
                                // all.
                                if (limitSeconds != -1) {
                                // When last_date differs from today, the count restarts, so the
                                // first tick of a new day stores 1.
                                var used = if (lastDate == todayDate) sharedPrefs.getInt("used_seconds", 0) else 0
                                used++
                                sharedPrefs.edit().putInt("used_seconds", used).putString("last_date", todayDate).apply()
                                // used keeps growing while the connection stays up, so this branch
                                // runs again on each later tick until the connection is gone.
                                if (used >= limitSeconds + extensionSeconds) {
                                    withContext(Dispatchers.Main) {
                                        // On the limit path a new generation value is taken from
                                        // ConnectionCommandStore.next and sent with the STOP
                                        // intent; the branch below sends
                                        // ConnectionCommandStore.current instead.
                                        val nextCtrlCmd = ConnectionCommandStore.next(applicationContext, false)
                                        // Останавливаем Clash
                                        if (clashRunning) {
                                            val stopClashVpn = Intent(applicationContext, ClashService::class.java).apply { action = "STOP"; putExtra("connection_generation", nextCtrlCmd) }
                                            // On O and above the service must be started with
                                            // startForegroundService.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.startForegroundService(stopClashVpn) else applicationContext.startService(stopClashVpn)
                                        }
                                        // The task is launched on the application scope so that it
                                        // is not tied to this withContext block.
                                        coroutineScope.launch { timeLimitTask(this@Application) }
                                        // UI
                                        Toast.makeText(applicationContext, "Daily time limit reached.", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else {
                            // Что-то подключено, но пользователь подключения не хочет — останавливаем
                            withContext(Dispatchers.Main) {
                                if (clashRunning) {
                                    val currentCtrlCmd = ConnectionCommandStore.current(applicationContext)
                                    val stopClashVpn = Intent(applicationContext, ClashService::class.java).apply { action = "STOP"; putExtra("connection_generation", currentCtrlCmd) }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.startForegroundService(stopClashVpn) else applicationContext.startService(stopClashVpn)
                                }
                                // Here no time is counted and no toast is shown; the stop is
                                // issued only because user_wants_connect is false.
                                coroutineScope.launch { stopTask(this@Application) }
                            }
                        }
                    }
                    } catch (e: Exception) {
                        Log.e(TAG, "Monitor error", e)
                    }
                // The delay sits outside the try, so after an error the loop still waits a second
                // before polling again.
                delay(1000) // Чекаем каждую секунду
            }
        }
    }

    /**
     * Unbinds the network listener and cancels the scope, which ends the monitor loop and any
     * pending import.
     */
    override fun onTerminate() {
        networkState.unbindNetworkListener()
        coroutineScope.cancel()
        super.onTerminate()
    }

    private fun onNetworkChange(oldType: NetworkType, newType: NetworkType) {
        Log.i(TAG, "Network: $oldType -> $newType")
        // Only a move from NONE to a connected type triggers an immediate sync; a switch between
        // two connected types does not.
        if (oldType == NetworkType.NONE && newType != NetworkType.NONE) {
            SignalSyncWorker.enqueueImmediate(this)
        }
    }

    /**
     * WorkManager logs at INFO level and above.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    /**
     * On P and above the platform call is used; earlier versions look for this pid among the
     * running app processes and return null when it is not listed.
     */
    private fun getProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return android.app.Application.getProcessName()
        val pid = android.os.Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.runningAppProcesses?.forEach { if (it.pid == pid) return it.processName }
        return null
    }

    companion object {
        private const val TAG = "AmneziaWG/Application"
        val USER_AGENT: String = "AmneziaWG/Android"
        private lateinit var weakSelf: WeakReference<Application>
        /**
         * The !! turns a cleared or empty reference into an exception instead of returning null.
         */
        fun get() = weakSelf.get()!!
        /**
         * Suspends until the backend coroutine finishes, then returns the backend or rethrows the
         * construction error.
         */
        suspend fun getBackend(): Backend = get().futureBackend.await()
        /**
         * Reads the lateinit field, so it throws before onCreate has assigned it or in a non-main
         * process.
         */
        val tunnelManager get() = get().tunnelManager
    }
}
