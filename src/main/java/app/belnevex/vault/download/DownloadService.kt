/*
 * Runs as a foreground service that keeps the CPU and Wi-Fi awake while downloads or an import are
 * in progress, then stops itself once both are idle. Each start command posts the notification,
 * takes the locks, and launches at most one watcher coroutine. The watcher combines the download
 * job list with the importer's running flag and stops the service when neither reports work. The
 * locks are shared state between acquireLocks and releaseLocks, and every stop path releases them
 * before calling stopSelf.
 */
package app.belnevex.vault.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import app.belnevex.vault.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground-сервис: пока идёт загрузка, держит wake-lock и wifi-lock; когда
 * загрузки кончились и импорт не идёт — освобождает блокировки и сам останавливается.
 */
class DownloadService : Service() {

    /**
     * Runs on the main dispatcher, and onDestroy cancels it, which also ends the watcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Kept so that repeated start commands reuse a live watcher instead of stacking duplicate
     * collectors.
     */
    private var watcher: Job? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            CHANNEL_ID, "Синхронизация",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        nm.createNotificationChannel(ch)

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Синхронизация")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .build()
        // From Q onward, the data-sync foreground type is passed explicitly; older versions use
        // the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }

        val app = application as App

        // Locks are taken before the restart check, so the early-exit branch must release them
        // again.
        acquireLocks()

        // Перезапуск системой (intent == null): если ничего не загружается и докачивать
        // нечего — не держим FGS/wake-lock впустую.
        if (intent == null) {
            // Work counts as pending if any job is RUNNING or resumePending() returns a positive
            // count.
            val pending = app.downloads.jobs.value.any { it.state == DownState.RUNNING } ||
                    app.downloads.resumePending() > 0
            if (!pending) {
                releaseLocks()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }

        if (watcher?.isActive != true) {
            watcher = scope.launch {
                // combine emits once both flows have a value and again on every change, so if
                // nothing is running at launch, the first emission stops the service at once.
                combine(
                    app.downloads.jobs,
                    app.importer.running
                ) { jobs, imp ->
                    jobs.any { it.state == DownState.RUNNING } || imp
                }.collect { stillWorking ->
                    if (!stillWorking) {
                        releaseLocks()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        // A sticky restart arrives with a null intent, which the branch above handles.
        return START_STICKY
    }

    // Истёк лимит времени foreground-сервиса: ставим загрузки и импорт на паузу
    // и останавливаемся.
    override fun onTimeout(startId: Int, fgsType: Int) {
        val app = application as App
        // Work is paused before the locks are dropped, so transfers do not continue without them.
        app.downloads.pauseAll()
        app.importer.pause()
        releaseLocks()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        releaseLocks()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Берём wake + wifi lock без подсчёта ссылок. Wake-lock с таймаутом (6h) — защита от
     * «бесконечного держания», если кто-то забыл release().
     */
    private fun acquireLocks() {
        // The null check makes repeat calls no-ops, and a failure inside runCatching leaves the
        // field null, so the next call retries.
        if (wake == null) {
            runCatching {
                val pm = getSystemService(PowerManager::class.java)!!
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ovi:$CHANNEL_ID").apply {
                    setReferenceCounted(false)
                    // This is 6 × 60 × 60 × 1000 = 21,600,000 ms, after which the system drops the
                    // lock by itself.
                    acquire(6 * 60 * 60 * 1000L)
                }
            }
        }
        if (wifi == null) {
            runCatching {
                val wm = applicationContext.getSystemService(WifiManager::class.java)!!
                @Suppress("DEPRECATION")
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ovi:$CHANNEL_ID").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        }
    }

    private fun releaseLocks() {
        // The isHeld check skips a wake lock whose timeout has already expired.
        runCatching { wake?.takeIf { it.isHeld }?.release() }
        runCatching { wifi?.takeIf { it.isHeld }?.release() }
        // Clearing the fields lets a later acquireLocks create fresh locks.
        wake = null
        wifi = null
    }

    companion object {
        private const val CHANNEL_ID = "sync"
        private const val NOTIF_ID = 7

        fun start(context: Context) {
            val i = Intent(context, DownloadService::class.java)
            // A service started this way must call startForeground soon, which is why
            // onStartCommand does so first.
            context.startForegroundService(i)
        }
    }
}
