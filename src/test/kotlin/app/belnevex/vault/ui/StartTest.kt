/*
 * Runs the app's start flow through the UI helpers inherited from StartTestSupport and checks what
 * the screen shows. Cases cover the first run, leaving and returning, wrong and fake PINs,
 * biometrics, the disguise screen and a finished trial. Screens are recognised by their Russian
 * text, so a change of wording breaks these checks. Tests also read app.session, app.pin,
 * app.settings and app.license to confirm the state behind each screen.
 */
package app.belnevex.vault.ui

import android.hardware.biometrics.BiometricManager
import androidx.lifecycle.Lifecycle
import app.belnevex.vault.StartTestSupport
import app.belnevex.vault.license.Access
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StartTest : StartTestSupport() {
    /**
     * The lock screen is told apart by its PIN prompt text.
     */
    private fun lockScreenShown() = screen().contains("Введи PIN")

    @Test
    fun firstRunEndsInTheLibraryAfterPinIsSet() {
        // A fresh install opens on the question of how this device will work.
        assertTrue(screen().contains("Как будет работать это устройство?"))
        firstRun()
        assertTrue(app.session.unlocked.value && app.pin.isSet)
        assertFalse(lockScreenShown())
    }

    @Test
    fun leavingLocksAndTheRightPinOpens() {
        firstRun()
        leaveAndReturn()
        assertTrue(lockScreenShown() && !app.session.unlocked.value)
        unlock()
        assertFalse(app.session.decoy.value || lockScreenShown())
    }

    @Test
    fun pickerWindowThatRanOutWhileTheDeviceSleptLocksOnReturn() {
        firstRun()
        tap("＋ Добавить")
        // CREATED puts the activity in the background while the picker is open.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The device sleeps: the real-time clock moves on, the handler's uptime clock stands still.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(3))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // On RESUMED the session is locked, although the handler's uptime clock never reached the
        // timeout.
        assertTrue(lockScreenShown() && !app.session.unlocked.value)
    }

    @Test
    fun wrongPinShowsMessageAndFifthLocksOutWithCountdown() {
        firstRun()
        leaveAndReturn()
        repeat(4) { i ->
            type("1111"); tap("Войти")
            // The message counts down 4, 3, 2, 1 attempts left, as PinResult.Wrong does in the
            // core tests.
            waitFor("Неверный PIN. Осталось попыток: ${4 - i}")
        }
        type("1111"); tap("Войти")
        waitFor("Слишком много попыток. Повтори через 30 с")
        // The correct PIN does not unlock during the 30 s lockout.
        type(PIN); tap("Войти")
        assertFalse(app.session.unlocked.value)
    }

    @Test
    fun biometricUnlockWhereEnabled() {
        // The shadow reports biometrics as available, which brings the offer tapped below.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The first run is done by hand here so that the biometric offer after the PIN can be
        // accepted.
        tap("Хранить видео здесь"); type(PIN); tap("Сохранить")
        tap("Включить")
        // The shadow prompt completes the pending authentication, and waitUntil gives the UI up to
        // 10 s to unlock.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitUntil(10_000) { app.session.unlocked.value }
        assertTrue(app.settings.biometricEnabled)
        leaveAndReturn()
        tap("Войти по биометрии")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitUntil(10_000) { app.session.unlocked.value }
    }

    @Test
    fun fakePinOpensEmptyDecoyLibrary() {
        firstRun()
        runBlocking { app.pin.setFakePin("1357") }
        leaveAndReturn()
        // Unlocking with the fake PIN gives a decoy session in which no library is loaded.
        unlock("1357")
        assertTrue(app.session.decoy.value)
        assertNull(app.library.value)
    }

    @Test
    fun disguiseShowsDummyScreenUntilReturnedTo() {
        firstRun()
        // With dummyLaunch on, a return shows the disguise screen, and returning once more from it
        // shows the lock screen.
        app.settings.dummyLaunch = true
        leaveAndReturn()
        assertTrue(screen().contains("Приложение недоступно в вашем регионе"))
        leaveAndReturn()
        assertTrue(lockScreenShown())
        unlock()
        leaveAndReturn()
        assertTrue("an unlock hides the PIN pad again", screen().contains("Приложение недоступно в вашем регионе"))
    }

    @Test
    fun trialRunOutOpensOnlyExportScreen() {
        firstRun()
        // moveClock advances 31 days, past the 30 trial days, so access is export only before the
        // unlock.
        moveClock(Duration.ofDays(31))
        assertEquals(Access.EXPORT_ONLY, app.license.state.value.access)
        unlock()
        waitFor("Пробный период закончился.")
        assertTrue(screen().contains("Забрать свои фото и видео"))
    }
}
