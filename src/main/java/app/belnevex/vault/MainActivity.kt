package app.belnevex.vault

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.belnevex.vault.security.MotionLock
import app.belnevex.vault.ui.Root
import app.belnevex.vault.ui.BelneVexTheme
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    private val app: App get() = application as App
    private val handler = Handler(Looper.getMainLooper())
    private var lastInteraction = 0L

    /** Set when the activity is left locked in dummy-launch mode; the next start counts a dummy return. */
    private var countDummyReturn = false

    /** Locks the session once the autolock timeout has passed without interaction. */
    private val idleLock = object : Runnable {
        override fun run() {
            // Not re-posted while locked; the unlocked collector in onCreate schedules it again.
            if (!app.session.unlocked.value) return
            if (app.session.keepUnlocked) {
                // Never locks while keepUnlocked is set, only rechecks every 15 s.
                handler.postDelayed(this, 15_000)
                return
            }
            // Counts from the last interaction. With 60 s autolock and 45 s idle, this re-posts
            // after 15,000 ms.
            val remaining = app.settings.autolockSeconds * 1000L - (SystemClock.elapsedRealtime() - lastInteraction)
            if (remaining <= 0) app.session.lock() else handler.postDelayed(this, remaining)
        }
    }

    private val motion by lazy {
        MotionLock(this, app.settings) { runOnUiThread { app.session.lock() } }
    }

    /** External UI gets a bounded background window, then we lock. */
    private val externalLock = Runnable {
        // The deadline check means a run that outlives a cancel does not lock.
        if (externalDeadline.expired()) app.session.lock()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            app.settings.screenshotsFlow.collect { allowed ->
                if (allowed) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false)
        // Only on first creation, so a recreated activity does not handle the same intent again.
        if (savedInstanceState == null) app.license.billing.handleIntent(intent)
        lifecycleScope.launch { app.session.unlocked.collect { scheduleIdleLock() } }
        setContent {
            val theme by app.settings.themeFlow.collectAsState()
            BelneVexTheme(theme) { Root(this@MainActivity, app) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see this intent, not the launch one.
        setIntent(intent)
        app.license.billing.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        app.license.tick()
        lifecycleScope.launch { app.license.syncIfDue(true) }
        // Coming back cancels the external UI window before idle locking restarts. A window that ran
        // out while the device slept (the handler's uptime clock stood still) locks first.
        handler.removeCallbacks(externalLock)
        externalLock.run()
        externalDeadline.cancel()
        app.session.externalUi = false
        scheduleIdleLock()
        motion.start()
    }

    override fun onUserInteraction() { super.onUserInteraction(); scheduleIdleLock() }
    override fun onPause() { super.onPause(); motion.stop() }

    /** Stops sharing, locks the session, drops the parked browser and leaves the task stack. */
    fun quickExit() {
        app.sharing.stop()
        app.session.lock()
        app.browser.dropParked()
        finishAndRemoveTask()
    }

    override fun onStart() {
        super.onStart()
        if (app.appOpenings.onStart() && (!app.settings.receiverMode || app.pin.isSet)) {
            app.backupReminderOpening.value = app.settings.recordBackupReminderOpening()
        }
        if (countDummyReturn) { countDummyReturn = false; app.session.dummyReturns.value++ }
    }
    override fun onStop() {
        super.onStop()
        // Runs before the configuration-change return, so openings see every stop.
        app.appOpenings.onStop(isChangingConfigurations, app.session.externalUi)
        handler.removeCallbacks(idleLock)
        // A configuration change neither locks nor counts a dummy return.
        if (isChangingConfigurations) return
        // Read before the lock below, so it records whether the session was unlocked when left.
        countDummyReturn = app.settings.dummyLaunch && !app.session.unlocked.value
        if (app.session.externalUi) {
            externalDeadline.start()
            handler.postDelayed(externalLock, 120_000)
        } else {
            app.session.lock()
        }
    }

    private fun scheduleIdleLock() {
        handler.removeCallbacks(idleLock)
        lastInteraction = SystemClock.elapsedRealtime()
        if (app.session.unlocked.value) handler.postDelayed(idleLock, app.settings.autolockSeconds * 1000L)
    }

    companion object {
        // Process-wide, not per-Activity, so the lock deadline outlives a replaced activity instance.
        private val externalDeadline = ExternalUiDeadline { SystemClock.elapsedRealtime() }
    }
}
