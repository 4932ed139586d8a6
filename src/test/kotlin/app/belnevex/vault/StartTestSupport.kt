package app.belnevex.vault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.robolectric.shadows.ShadowSystemClock
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * MainActivity started from the launcher intent under Robolectric, with the stand-ins of stubs/
 * that the app needs here, and the steps a user takes: tap a text, type, Back, leave and return,
 * move the clock; [screen] is the text on screen.
 */
abstract class StartTestSupport {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
        editTexts().forEach { lines += "[${it.text}]" }
        return lines.joinToString("\n")
    }

    /** Waits, idling the main thread, until [text] is on screen. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        rule.waitUntil(timeoutMs) { screenNow().contains(text) }
    }

    fun tap(text: String) {
        waitFor(text)
        val clickable = rule.onAllNodes(hasText(text) and hasClickAction())
        if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0].performClick()
        else rule.onAllNodes(hasText(text))[0].performClick()
        rule.waitForIdle()
    }

    /** Types into the first input field on screen (the app's private fields are Android EditTexts). */
    fun type(text: String) {
        rule.waitForIdle()
        val field = editTexts().firstOrNull()
        if (field != null) rule.runOnUiThread { field.setText(text) }
        else rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)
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

    /** A PNG of the activity's window (needs Robolectric's native graphics). */
    fun shot(file: File) {
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun editTexts(): List<EditText> {
        val found = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v is EditText && v.isShown) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(rule.activity.window.decorView)
        return found
    }

    companion object { const val PIN = "2468" }
}
