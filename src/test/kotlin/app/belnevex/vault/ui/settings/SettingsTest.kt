/*
 * Opens the settings screen by pushing it onto Root's navigation and checks that each option
 * changes the running app, not only its stored value. The effects covered are window flags and
 * colours, the idle timer, the lock screen, sensors, browser pages and cookies, downloads, and the
 * vault and database checks and backups. Most tests tap an option's label, then trigger the moment
 * it matters, often leaveAndReturn() for the next lock. They observe the session, the window,
 * shadows of system services or files. File pickers are answered by pick after checking the intent
 * the app started, and addVideo puts entries straight into the vault and DAO.
 */
package app.belnevex.vault.ui.settings

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.belnevex.vault.StartTestSupport
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.download.DownloadRequest
import app.belnevex.vault.ui.RootNav
import app.belnevex.vault.ui.Screen
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/** The settings screen as Root shows it: each toggle group's effect, the checks and the backup. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : StartTestSupport() {
    /**
     * firstRun runs only while locked, so a test can reopen settings after unlocking without
     * starting over.
     */
    private fun openSettings() {
        if (!app.session.unlocked.value) firstRun()
        // Root's back stack, as the library's way to the settings pushes it.
        rule.runOnUiThread { ViewModelProvider(rule.activity)[RootNav::class.java].open(Screen.Settings) }
        waitFor("Настройки")
    }

    /** Answers the system file picker that the app opened with [action], as if the user picked [file]. */
    private fun pick(action: String, file: File) {
        // peek leaves the started intent in place. The check confirms whether the app asked to
        // create or to open a document before the inherited pick answers it.
        assertEquals(action, shadowOf(rule.activity).peekNextStartedActivityForResult().intent.action)
        pick(Uri.fromFile(file))
    }

    private fun addVideo(content: ByteArray): VideoEntity = runBlocking {
        val file = app.vault.importFrom(content.inputStream())
        // Each digest byte becomes two lowercase hex digits, giving the 64-character sha256 form
        // the entity holds.
        val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        VideoEntity(file.id, "clip", "clip.mp4", 1_000, file.plainSize, 1, sha256 = sha)
            .also { app.dbHolder.get().dao().insert(it) }
    }

    @Test
    fun themeAndScreenshotChoicesRestyleTheWindow() {
        openSettings()
        val window = rule.activity.window
        // FLAG_SECURE is on until screenshots are allowed.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        tap("Разрешить скриншоты и запись экрана")
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        // The window background is a ColorDrawable whose colour follows the theme, and the light
        // theme switches the status bar to its light appearance.
        val darkBackground = (window.decorView.background as ColorDrawable).color
        tap("Светлая")
        assertNotEquals(darkBackground, (window.decorView.background as ColorDrawable).color)
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun idleLockFollowsTheChosenInterval() {
        openSettings()
        tap("15 с")
        // onUserInteraction restarts the idle countdown: 14 s later the app is still unlocked, and
        // after 16 s in all it is locked.
        rule.runOnUiThread { rule.activity.onUserInteraction() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(app.session.unlocked.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(app.session.unlocked.value)
    }

    @Test
    fun fakePinSetInSettingsOpensTheDecoyAndStopsOnceRemoved() {
        openSettings()
        tap("Задать ложный PIN")
        // The fake PIN is refused unless it has 4 to 8 digits and differs from the real PIN; 1357
        // passes both checks.
        type("12a4"); tap("Сохранить")
        waitFor("От 4 до 8 цифр")
        type(PIN); tap("Сохранить")
        waitFor("Должен отличаться от настоящего PIN")
        type("1357"); tap("Сохранить")
        waitFor("Убрать ложный PIN")
        leaveAndReturn()
        unlock("1357")
        // Entering the fake PIN unlocks into the decoy.
        assertTrue(app.session.decoy.value)

        leaveAndReturn()
        unlock()
        openSettings()
        tap("Убрать ложный PIN")
        leaveAndReturn()
        type("1357"); tap("Войти")
        // Once the fake PIN is removed, the same digits are just a wrong PIN.
        waitFor("Неверный PIN")
    }

    @Test
    fun biometricUnlockSwitchedOnInSettingsAfterAFingerprint() {
        // The biometric manager is made to report that authentication is possible. Switching the
        // option on then opens a prompt that must succeed.
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        openSettings()
        tap("Отпечаток или лицо вместо PIN")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
        leaveAndReturn()
        // The lock screen now offers biometric sign-in and unlocks after a successful prompt.
        tap("Войти по биометрии")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitUntil(10_000) { app.session.unlocked.value }
    }

    @Test
    fun faceDownAndShakeLockOnceSwitchedOn() {
        val sensors = shadowOf(rule.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        // Each reading is delivered on the UI thread, and the system clock moves 300 ms between
        // readings so they span time.
        fun feed(times: Int, x: Float, z: Float) = repeat(times) {
            rule.runOnUiThread {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, 0f, z)).build())
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        }
        openSettings()
        tap("Экраном вниз")
        tap("Встряхивание")
        // The app listens from its next return to the front.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // z ≈ −9.8 m/s² is the accelerometer reading with the screen facing down; four such
        // readings over about 1.2 s lock the app.
        feed(4, 0f, -9.8f)
        rule.waitUntil(5_000) { !app.session.unlocked.value }
        unlock()
        // Three readings with a strong sideways x of 30 count as a shake and lock the app again.
        feed(3, 30f, 9.8f)
        rule.waitUntil(5_000) { !app.session.unlocked.value }
    }

    @Test
    fun disguiseSwitchedOnHidesTheLockScreen() {
        openSettings()
        tap("Заглушка при запуске")
        leaveAndReturn()
        // With the disguise on, its unavailable-in-your-region text replaces the PIN screen on the
        // next opening.
        assertTrue(screen().contains("Приложение недоступно в вашем регионе"))
    }

    @Test
    fun pagesClosedOnLockOnceKeepingThemIsOff() {
        openSettings()
        // This tap turns keeping pages off, so the lock on leaveAndReturn() closes the loaded
        // page.
        tap("Не закрывать страницы при блокировке")
        rule.runOnUiThread { app.browser.obtain(rule.activity); app.browser.loadUrl("https://example.com") }
        leaveAndReturn()
        assertNull(app.browser.activeWeb.value)
    }

    @Test
    fun siteCookiesKeptOverALockOnceLoginsAreRemembered() {
        openSettings()
        // Remembering logins keeps the cookie, even though pages are closed on lock.
        tap("Запоминать входы на сайтах")
        tap("Не закрывать страницы при блокировке")
        val cookies = CookieManager.getInstance()
        rule.runOnUiThread { app.browser.obtain(rule.activity); cookies.setCookie("https://example.com", "login=1") }
        leaveAndReturn()
        assertEquals("login=1", cookies.getCookie("https://example.com"))
    }

    @Test
    fun siteMuteSwitchedBackOnMutesOpenPages() {
        openSettings()
        lateinit var web: WebView
        rule.runOnUiThread { web = app.browser.obtain(rule.activity) }
        tap("Без звука на сайтах")
        // The first tap turns muting off and evaluates no script; turning it back on injects the
        // mute script into the open page.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        tap("Без звука на сайтах")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("ovi.mute"))
    }

    @Test
    fun savedTabsErasedOnceSavingTabsIsOff() {
        openSettings()
        val url = "https://example.com/"
        rule.runOnUiThread {
            val web = app.browser.obtain(rule.activity)
            web.loadUrl(url)
            // The page start and finish callbacks are fired by hand, and the app writes tabs.bin
            // after them.
            shadowOf(web).webViewClient.onPageStarted(web, url, null)
            shadowOf(web).webViewClient.onPageFinished(web, url)
        }
        val tabs = File(app.filesDir, "tabs.bin")
        rule.waitUntil(5_000) { tabs.exists() }
        tap("Сохранять вкладки")
        // Switching tab saving off deletes the saved file at once.
        assertFalse(tabs.exists())
    }

    @Test
    fun wifiOnlyStopsADownloadWithoutWifi() {
        openSettings()
        tap("Загружать только по Wi-Fi")
        // A tiny data: URL is enough: with Wi-Fi-only on, the job ends with the no-Wi-Fi message
        // instead of downloading.
        app.downloads.start(DownloadRequest("data:video/mp4;base64,AAAA", null, null, null, -1, null, null))
        rule.waitUntil(10_000) { app.downloads.jobs.value.any { it.message == "Включён режим «только Wi-Fi», а Wi-Fi нет" } }
    }

    @Test
    fun encryptionCheckRunsTheVaultSelfTestAndTheDatabaseCheck() {
        openSettings()
        tap("Проверить шифрование")
        // The check can take long, hence the 60 s wait for the all-clear.
        waitFor("ВСЁ В ПОРЯДКЕ", 60_000)
        // With the SQLCipher stand-in the database file is plain SQLite, and the check says so.
        assertTrue(screen().contains("База данных: НЕ зашифрована"))
        // The self-test leaves no files behind in the vault directory.
        assertEquals(emptyList<String>(), app.vault.dir.list().orEmpty().toList())
    }

    @Test
    fun integrityQuickCheckFindsMissingFilesAndFullCheckDamagedOnes() {
        openSettings()
        // 100 000 bytes cycling through 0..255, imported and registered as clip.
        val video = addVideo(ByteArray(100_000) { it.toByte() })
        tap("Быстрая")
        waitFor("Всё в порядке: проверено 1.")
        val file = File(app.vault.dir, video.id)
        // A single changed byte in the middle of the stored file passes the quick check but is
        // reported by the full check. A deleted file is caught by the quick check.
        file.writeBytes(file.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        tap("Быстрая")
        waitFor("Всё в порядке: проверено 1.")
        tap("Полная")
        waitFor("clip: Данные повреждены или ключ не подходит")
        file.delete()
        tap("Быстрая")
        waitFor("clip: файл потерян")
        // Each run records its time, shown as the last check.
        assertTrue(screen().contains("Последняя проверка: "))
    }

    @Test
    fun backupCreatedVerifiedAndRestoredThroughThePickers() {
        openSettings()
        // The video is registered before the backup, so the archive holds one video.
        val video = addVideo(ByteArray(70_000) { (it % 251).toByte() })
        val archive = File(app.cacheDir, "copy.vobk")
        waitFor("Копий ещё не было.")

        tap("Создать копию")
        // The password goes into both the entry field and the confirmation field.
        type("secret-1", "secret-1")
        tap("Выбрать файл")
        pick(Intent.ACTION_CREATE_DOCUMENT, archive)
        // Creating, checking and fully checking the archive each get up to 30 s.
        waitFor("Копия создана: видео 1, фото 0", 30_000)
        assertTrue(screen().contains("Последняя копия: "))

        tap("Проверить копию")
        pick(Intent.ACTION_OPEN_DOCUMENT, archive)
        type("secret-1"); tap("Проверить")
        waitFor("Копия целая: видео 1, фото 0", 30_000)

        tap("Полная проверка копии")
        pick(Intent.ACTION_OPEN_DOCUMENT, archive)
        type("secret-1"); tap("Проверить")
        waitFor("Полная проверка пройдена: видео 1, фото 0", 30_000)

        // Both the row and the vault file are removed, so only the restore can bring the video
        // back.
        runBlocking { app.dbHolder.get().dao().delete(listOf(video.id)) }
        app.vault.delete(video.id)
        tap("Восстановить из копии")
        pick(Intent.ACTION_OPEN_DOCUMENT, archive)
        type("secret-1"); tap("Далее")
        tap("Восстановить")
        // Restoring locks the app; after unlocking, the same id and its vault file are back.
        rule.waitUntil(30_000) { !app.session.unlocked.value }
        unlock()
        assertEquals(listOf(video.id), runBlocking { app.dbHolder.get().dao().allVideos() }.map { it.id })
        assertTrue(app.vault.exists(video.id))
    }
}
