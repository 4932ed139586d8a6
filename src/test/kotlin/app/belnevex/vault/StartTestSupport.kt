package app.belnevex.vault

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource as EspressoIdlingResource
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * MainActivity started from the launcher intent under Robolectric, with the stand-ins of stubs/
 * that the app needs here, and the steps a user takes: tap a text, type, Back, leave and return,
 * move the clock; [screen] is the text on screen. It also plays the host's parts that Robolectric
 * lacks: the system pickers ([pick], [pickFolder]) and the WebView's page events ([page], [pageRequest]).
 */
abstract class StartTestSupport {
    init { AndroidKeyStoreStandIn.install() }

    /**
     * The composition's coroutines (effects, collectors, the screens' scopes) run on the main thread only, as a
     * device's main dispatcher runs them: queued here, they run when the rule's clock moves on and whenever the
     * rule idles. The rule's own default runs a resumed coroutine on whatever thread resumes it, and a screen
     * then recomposed off the main thread.
     */
    private val composition = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(composition)

    /** Runs the composition's queued coroutines on the main thread whenever the rule idles (its idling calls Espresso's). */
    private val compositionWork = object : EspressoIdlingResource {
        override fun getName() = "composition"
        override fun isIdleNow() = true.also { composition.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: EspressoIdlingResource.ResourceCallback?) {}
    }

    @Before
    fun runCompositionWork() { IdlingRegistry.getInstance().register(compositionWork) }

    @After
    fun stopCompositionWork() { IdlingRegistry.getInstance().unregister(compositionWork) }

    val app: App get() = rule.activity.application as App

    /** Every text on screen (dialogs included), one per line; an input field shows its content. */
    fun screen(): String {
        rule.waitForIdle()
        return screenNow()
    }

    private fun screenNow(): String {
        val lines = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        windowsEditTexts().reversed().flatten().forEach { lines += "[${it.text}]" }
        return lines.joinToString("\n")
    }

    /** Waits, idling the main thread, until [text] is on screen. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        rule.waitUntil(timeoutMs) { screenNow().contains(text) }
    }

    /**
     * Taps the first clickable node showing [text] (else the first showing it), scrolled into view first, once a
     * frame changes nothing on screen: a list that is still re-sorting (the page's videos, as their probes come
     * in) would move the row between the look-up and the tap.
     */
    fun tap(text: String) {
        var before = ""
        rule.waitUntil(10_000) { screenNow().let { now -> (now == before && now.contains(text)).also { before = now } } }
        val clickable = rule.onAllNodes(hasText(text) and hasClickAction())
        val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0] else rule.onAllNodes(hasText(text))[0]
        val scrolls = generateSequence(node.fetchSemanticsNode().parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config }
        if (scrolls) node.performScrollTo()
        node.performClick()
        frames()
        rule.waitForIdle()
    }

    /**
     * Lets [count] frames pass one at a time, Compose's clock and the main looper's in turn, as a device draws
     * them: what a tap changes is composed and laid out in these frames. Left to the test rule's idling alone,
     * a dialog opened by a tap (the browser's bookmark dialog at a phone's width) first showed inside that
     * idling, whose loop asks each unsettled window for another layout; the dialog's window never settled, and
     * the main looper's clock ran on until the app locked.
     */
    fun frames(count: Int = 8) = repeat(count) {
        // The tap's state changes reach the recomposer through these notifications. The rule's idling sends
        // them; Compose's own sender can be left on an earlier test's main thread.
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeByFrame()
        idleMainLooper(Duration.ofMillis(16))
    }

    /** Moves the main looper's clock on by [by], running the work that falls due. */
    fun idleMainLooper(by: Duration) = rule.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(by) }

    /**
     * Types [texts] into the input fields of the topmost window that has any, in order (the app's
     * private fields are Android EditTexts, a dialog's too), once they are laid out.
     */
    fun type(vararg texts: String) {
        var fields = emptyList<EditText>()
        rule.waitUntil(10_000) {
            idleMainLooper(Duration.ofMillis(16))
            fields = windowsEditTexts().firstOrNull().orEmpty()
            fields.size >= texts.size || rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= texts.size
        }
        if (fields.size >= texts.size) rule.runOnUiThread { texts.forEachIndexed { i, t -> fields[i].setText(t) } }
        else texts.forEachIndexed { i, t -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(t) }
        rule.waitForIdle()
    }

    fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Leaves the app (it stops) and comes back to it. */
    fun leaveAndReturn() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /** Lets [seconds] pass for the app on the main looper's clock (its delayed work runs), and for work off it. */
    fun wait(seconds: Double) {
        val ms = (seconds * 1000).toLong()
        val until = System.currentTimeMillis() + ms
        idleMainLooper(Duration.ofMillis(ms))
        rule.waitUntil(ms + 1000) { System.currentTimeMillis() >= until }
    }

    /** Moves the device's clock on; the app sees it when it resumes. */
    fun moveClock(by: Duration) {
        ShadowSystemClock.advanceBy(by)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /** First run as a user goes through it: own vault, a PIN, no biometrics; ends in the library. */
    fun firstRun(pin: String = PIN) {
        tap("Хранить видео здесь")
        type(pin)
        tap("Сохранить")
        rule.waitUntil(10_000) { app.session.unlocked.value || screenNow().contains("Не сейчас") }
        if (!app.session.unlocked.value) tap("Не сейчас")
        rule.waitUntil(10_000) { app.library.value != null }
        if (screen().contains("Условия пробного периода")) tap("OK")
    }

    fun unlock(pin: String = PIN) {
        type(pin)
        tap("Войти")
        rule.waitUntil(10_000) { app.session.unlocked.value }
    }

    /**
     * Answers the system picker that the app opened last, by its request code (two pickers' intents can be
     * equal): an open-multiple-documents picker gets all [uris], any other picker the first.
     */
    fun pick(vararg uris: Uri) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        val data = Intent().setData(uris[0])
        if (started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        rule.runOnUiThread { rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, data) }
        rule.waitForIdle()
    }

    private val folders by lazy { Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY) }

    /** Answers a folder picker with [dir]: each document that the app creates there is a plain file in it. */
    fun pickFolder(dir: File) {
        folders.dir = dir.apply { mkdirs() }
        pick(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root"))
    }

    /** Types [address] into the browser's address bar and presses Go. */
    fun go(address: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(address)
        rule.onAllNodes(hasSetTextAction())[0].performImeAction()
        rule.waitForIdle()
    }

    /** The browser's WebView reports the page it was last asked to load as started and finished. */
    fun page() {
        val web = app.browser.activeWeb.value!!
        val url = checkNotNull(shadowOf(web).lastLoadedUrl) { "the browser has asked for no page" }
        rule.runOnUiThread { shadowOf(web).webViewClient.run { onPageStarted(web, url, null); onPageFinished(web, url) } }
        rule.waitForIdle()
    }

    /** The page asks for [url], as a WebView passes each of its requests to the app; null leaves it to the network. */
    fun pageRequest(url: String): WebResourceResponse? = app.browser.activeWeb.value!!.let { web ->
        shadowOf(web).webViewClient.shouldInterceptRequest(web, webRequest(url, forMainFrame = false))
    }

    /** A PNG of the activity's window (needs Robolectric's native graphics). */
    fun shot(file: File) {
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** The shown input fields of each window that has any, the topmost window first. */
    private fun windowsEditTexts(): List<List<EditText>> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").reversed().map { root ->
            val found = mutableListOf<EditText>()
            fun walk(v: View) {
                if (v is EditText && v.isShown) found += v
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            found
        }.filter { it.isNotEmpty() }

    companion object { const val PIN = "2468" }
}

/** A WebView's request for [url]: a page's own load ([forMainFrame]) or one of its resources. */
fun webRequest(url: String, forMainFrame: Boolean) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = forMainFrame
    override fun isRedirect() = false
    override fun hasGesture() = forMainFrame
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
