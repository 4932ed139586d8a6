package app.belnevex.vault

import android.net.Uri
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (see README): runs the app as Android starts it, follows the steps given in
 * -Dsteps (separated by ';' or new lines) or in the file -Dsteps.file, prints the screen's text after
 * each step and writes a PNG of the screen to -Dshot (default target/screen.png).
 * Steps: `tap <text>`, `type <text>[|<text>…]`, `back`, `leave` (leave the app and return), `wait <seconds>`,
 * `clock <days>d` or `clock <minutes>m` (move the device clock on); the host's parts: `pick <file>[|<file>…]`,
 * `pick-folder <dir>`, `go <address>`, `page`, `page-request <url>` (see README).
 */
@RunWith(RobolectricTestRunner::class)
// A phone's screen rather than Robolectric's small default.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart : StartTestSupport() {
    @Test
    fun run() {
        val text = System.getProperty("steps.file")?.let { File(it).readText() } ?: System.getProperty("steps", "")
        println("== start\n" + screen())
        for (step in text.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            val arg = step.substringAfter(' ', "").trim()
            var answer = ""
            when (step.substringBefore(' ')) {
                "tap" -> tap(arg)
                "type" -> type(*arg.split('|').toTypedArray())
                "back" -> back()
                "leave" -> leaveAndReturn()
                "wait" -> wait(arg.toDouble())
                "pick" -> pick(*arg.split('|').map { Uri.fromFile(File(it.trim()).absoluteFile) }.toTypedArray())
                "pick-folder" -> pickFolder(File(arg).absoluteFile)
                "go" -> go(arg)
                "page" -> page()
                "page-request" -> answer = " -> the app's answer: " + pageRequest(arg).let {
                    when {
                        it == null -> "left to the network"
                        it.data?.available() == 0 -> "blocked"
                        else -> "${it.statusCode} ${it.reasonPhrase}: " + it.data?.bufferedReader()?.readText()
                    }
                }
                "clock" -> moveClock(if (arg.endsWith("m")) Duration.ofMinutes(arg.dropLast(1).toLong())
                    else Duration.ofDays(arg.removeSuffix("d").toLong()))
                else -> error("unknown step: $step")
            }
            // A moment for work off the main thread (PIN checks, imports) to show.
            repeat(10) { Thread.sleep(50); rule.waitForIdle() }
            println("== $step$answer\n" + screen())
        }
        val png = File(System.getProperty("shot", "target/screen.png"))
        shot(png)
        println("== screen saved to ${png.absolutePath}")
    }
}
