/*
 * Checks PIN handling and the session key on a test application. Setting and verifying a PIN ends
 * in a lockout on the fifth miss. A fake PIN opens a decoy session that has no data key. The
 * 32-byte data key read after unlock is the same on a new instance built with newApp.
 */
package app.belnevex.vault.security

import app.belnevex.vault.newApp
import app.belnevex.vault.testApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreSecurityTest {
    private val app = testApp()

    @Test
    fun pinSetThenAcceptedAndFifthMissLocksOut() = runBlocking<Unit> {
        assertEquals(false, app.pin.isSet)
        app.pin.setPin("2468")
        assertEquals(PinResult.Ok, app.pin.verify("2468"))
        // Four misses count down from 4 to 1 attempts left, and the fifth gives Locked.
        for (left in 4 downTo 1) assertEquals(PinResult.Wrong(left), app.pin.verify("1111"))
        val locked = app.pin.verify("1111") as PinResult.Locked
        // untilMs lies about 30 s ahead of the wall clock; the range leaves room for the time
        // passed since the lock.
        assertTrue(locked.untilMs - System.currentTimeMillis() in 29_000..30_000)
        // While locked even the right PIN is not tried.
        assertTrue(app.pin.verify("2468") is PinResult.Locked)
    }

    @Test
    fun fakePinOpensDecoySessionWithoutDataKey() = runBlocking<Unit> {
        app.pin.setPin("2468")
        assertTrue(app.pin.setFakePin("1357"))
        assertEquals(PinResult.Fake, app.pin.verify("1357"))
        app.session.unlockDecoy()
        assertTrue(app.session.unlocked.value && app.session.decoy.value)
        // In a decoy session requireDek throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { app.session.requireDek() }
    }

    @Test
    fun dataKeySurvivesNewAppInstance() {
        app.session.unlock()
        val dek = app.session.copyDek()
        assertEquals(32, dek.size)
        // newApp(app) builds another instance on the same app, and its unlock yields the same key
        // bytes.
        val again = newApp(app)
        again.session.unlock()
        assertArrayEquals(dek, again.session.requireDek())
    }
}
