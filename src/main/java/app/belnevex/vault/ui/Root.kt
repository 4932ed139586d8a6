/*
 * Picks the one screen the activity shows. Root checks a fixed order of gates: storage recovery,
 * receiver mode, first-run PIN setup, the locked state (dummy or lock screen) and the decoy
 * library. When none applies, it hands over to UnlockedRoot. UnlockedRoot adds the licence and
 * trial checks, waits for the library controller and draws whatever is on top of the RootNav back
 * stack. Screens move with nav.open and nav.back, and the player also replaces its own entry. Each
 * lock clears the stack back to the library.
 */
package app.belnevex.vault.ui

import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.library.PhotoDecoder
import app.belnevex.vault.license.Access
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The back stack of [Screen]s; a ViewModel, so it outlives the activity being recreated. */
internal class RootNav : ViewModel() {
    val stack = mutableStateListOf<Screen>(Screen.Library)
    fun open(s: Screen) { stack.add(s) }
    /**
     * Never removes the last entry, so the stack always keeps one screen. With one entry left, the
     * BackHandler below is off and Back goes to the system.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun reset() { stack.clear(); stack.add(Screen.Library) }
}

/** The dummy screen gives way to the lock screen once the locked app has been returned to. */
private const val DUMMY_REVEAL_RETURNS = 1

/**
 * The app's one composable root: the gates (storage recovery, first run, lock, disguise, decoy,
 * licence) and then the screens of [Screen] with Back.
 */
@Composable
fun Root(activity: FragmentActivity, app: App) {
    val storageOk by app.storageOk.collectAsState()
    val unlocked by app.session.unlocked.collectAsState()
    val decoy by app.session.decoy.collectAsState()
    val dummyReturns by app.session.dummyReturns.collectAsState()
    // Seeded once from app.pin.isSet. After that only the first-run callback below changes it.
    var pinSet by remember { mutableStateOf(app.pin.isSet) }
    var receiver by remember { mutableStateOf(app.settings.receiverMode) }
    var showTerms by remember { mutableStateOf(false) }
    val isTv = remember { activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    val nav: RootNav = viewModel()
    // Keyed on unlocked, so each lock cuts the stack down to the library alone. The next unlock
    // never reopens a player or another screen.
    LaunchedEffect(unlocked) { if (!unlocked) nav.reset() }

    fun setReceiver(on: Boolean) { app.settings.receiverMode = on; receiver = on }
    when {
        // Branches are tried from top to bottom and only the first true one is drawn. Storage
        // recovery therefore beats receiver mode, and both beat the PIN and lock checks.
        !storageOk -> StorageRecoveryScreen(app)
        // Without a PIN, onBack is null, so onExit is the only way out of receiver mode.
        receiver -> ReceiverScreen(activity, app, enabled = pinSet, onExit = { setReceiver(false) },
            onBack = if (pinSet) ({ setReceiver(false) }) else null)
        !pinSet -> FirstRunScreen(activity, app, isTv, onReceiver = { setReceiver(true) }) {
            pinSet = true
            showTerms = app.license.paywall
            // Unlocks straight after the PIN is created, so no lock screen follows first run. The
            // terms dialog is queued only when the licence reports a paywall.
            UnlockGate.run(activity.lifecycle) { app.session.unlock() }
        }
        // With dummy launch on, a dummyReturns of 0 shows the dummy screen, and 1 or more shows
        // the lock screen.
        !unlocked -> if (app.settings.dummyLaunch && dummyReturns < DUMMY_REVEAL_RETURNS) DummyScreen()
            else LockScreen(activity, app)
        // The decoy session gets a null controller and a do-nothing open callback, so it cannot
        // navigate anywhere.
        decoy -> LibraryScreen(activity, app, null) {}
        else -> UnlockedRoot(activity, app, nav)
    }
    if (showTerms && unlocked) TrialTermsDialog { showTerms = false }
}

@Composable
private fun UnlockedRoot(activity: FragmentActivity, app: App, nav: RootNav) {
    val license by app.license.state.collectAsState()
    if (license.access == Access.EXPORT_ONLY) return PremiumScreen(activity, app)
    // Read once through remember. Dismissing the dialog sets warnDays to null, which keeps it
    // closed.
    var warnDays by remember { mutableStateOf(app.license.takeTrialWarning()) }
    warnDays?.let { TrialWarningDialog(activity, app, it) { warnDays = null } }

    // The library opens at each real unlock; until it has, nothing is drawn.
    val ctrl = app.library.collectAsState().value ?: return Box(Modifier.fillMaxSize())
    val top = nav.stack.last()
    // Only the player and the moments screen get managed brightness and manual rotation.
    val playing = top is Screen.Play || top is Screen.Best
    val brightness = rememberPlaybackBrightness(activity, managed = playing)
    val orientation = rememberPlaybackOrientation(activity, manualRotation = playing)
    BackHandler(nav.stack.size > 1) { nav.back() }
    // When another video is picked, Play overwrites its own stack entry instead of pushing a new
    // one, so Back leaves the player rather than stepping through earlier videos.
    when (top) {
        Screen.Library -> LibraryScreen(activity, app, ctrl, nav::open)
        is Screen.Play -> PlayerScreen(activity, app, ctrl, top.video, top.queue,
            onSelect = { nav.stack[nav.stack.lastIndex] = top.copy(video = it) },
            brightness = brightness, orientation = orientation, onBack = nav::back)
        is Screen.Best -> MomentsAutoPlayer(activity, app, ctrl, top.plan, "Лучшее", manual = !top.auto,
            brightness = brightness, orientation = orientation, onBack = nav::back)
        Screen.Browser -> BrowserScreen(activity, app, nav::back)
        Screen.Trash -> TrashScreen(app, ctrl, nav::back)
        Screen.Receiver -> ReceiverScreen(activity, app, enabled = true, onExit = nav::back, onBack = null)
        Screen.Remote -> RemoteScreen(activity, app, nav::back)
        Screen.Stats -> StatsScreen(app, ctrl, nav::open, nav::back)
        is Screen.Photos -> PhotoScreen(top.photos.map { PhotoItem(it.id, it.title) }, top.startId,
            load = { id ->
                withContext(Dispatchers.IO) {
                    // Decodes on the IO dispatcher. A null result from PhotoDecoder is turned into
                    // an IOException, which PhotoScreen's load receives.
                    PhotoDecoder.decode { EncryptedInputStream(app.vault.openReader(id)) }
                } ?: throw IOException("Не удалось открыть фото")
            },
            onClose = nav::back)
        Screen.Settings -> SettingsScreen(app, nav::back)
    }
}
