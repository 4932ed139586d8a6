/*
 * Builds the settings screen as one scrolling column of sections, each backed by persisted values
 * in app.settings. Every toggle or choice keeps a remembered local copy, read from app.settings
 * when it is first composed, and its callback writes both that copy and the stored setting. Some
 * browser switches also call app.browser afterwards so the change takes effect at once. The
 * encryption test and the library check run in the screen's coroutine scope under a busy flag that
 * disables their buttons until a result or an error arrives. The battery-optimisation status is
 * polled while the screen is composed.
 */
package app.belnevex.vault.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.App
import app.belnevex.vault.library.IntegrityChecker
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The system back gesture and the on-screen back button both end in onBack, so the screen never
 * closes itself.
 */
@Composable
fun SettingsScreen(app: App, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Each remember reads app.settings only once, while the screen stays composed, so every
    // callback below must update both the local variable and the stored setting, or the switch and
    // the setting drift apart.
    var autolock by remember { mutableIntStateOf(app.settings.autolockSeconds) }
    var theme by remember { mutableIntStateOf(app.settings.themeMode) }
    var volWarn by remember { mutableIntStateOf(app.settings.volumeWarnPercent) }
    var rememberLogins by remember { mutableStateOf(app.settings.rememberLogins) }
    var wifiOnly by remember { mutableStateOf(app.settings.downloadWifiOnly) }
    var shots by remember { mutableStateOf(app.settings.allowScreenshots) }
    var thumbs by remember { mutableStateOf(app.settings.showThumbs) }
    var blurCtl by remember { mutableStateOf(app.settings.blurControl) }
    var muteDef by remember { mutableStateOf(app.settings.muteByDefault) }
    var keepTabs by remember { mutableStateOf(app.settings.saveTabs) }
    var keepPages by remember { mutableStateOf(app.settings.keepPagesOnLock) }
    var siteMuted by remember { mutableStateOf(app.settings.browserMuted) }
    val scope = rememberCoroutineScope()
    // These two are plain State holders rather than delegated vars, so they can be passed as
    // objects to runSelfTest.
    val report = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NavigationBackButton(onBack)
            Text(
                "Настройки",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "  версия 1.0.197",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }

        // Предупреждение о резервной копии
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(20.dp))
                .border(1.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(20.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("⚠ Внимание", color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
            Text(
                "Если удалить Povi или очистить его данные, вся библиотека удалится вместе с приложением," +
                    " восстановить её будет нельзя. Регулярно делай резервную копию (раздел «Данные» → «Резервная копия») и храни" +
                    " файл вне телефона.",
                color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp,
            )
        }

        val ctx = LocalContext.current
        // findActivity can return null, and the premium section is then left out entirely, because
        // it needs an activity rather than a bare context.
        val actInst = ctx.findActivity()
        if (actInst != null) PremiumSection(actInst, app)

        // Оформление
        Section("Оформление") {
            // Each pair maps a stored code to its label: theme codes 2, 1 and 0 are shown as dark,
            // light and follow-system.
            val options = listOf(2 to "Тёмная", 1 to "Светлая", 0 to "Как в системе")
            ChoiceRow("Тема", options, theme) { theme = it; app.settings.themeMode = it }
        }

        // Скриншоты
        Section("Скриншоты") {
            SwitchRow(
                "Разрешить скриншоты и запись экрана",
                if (shots) "Сейчас разрешено. Не забудь выключить, когда закончишь." else
                    "Сейчас запрещено: снимки экрана Povi получаются чёрными. Включи на время, например чтобы показать ошибку.",
                shots,
            ) { shots = it; app.settings.allowScreenshots = it }
            Hint("Окна оплаты RuStore и защищённые системой видео всё равно не снимаются — это ограничение не Povi.")
        }

        // Защита и приватность
        GroupTitle("Защита и приватность")
        Section("Блокировка") {
            // Values are stored in seconds, so 300 is written to autolockSeconds when "5 мин" is
            // picked.
            val opts = listOf(15 to "15 с", 30 to "30 с", 60 to "1 мин", 300 to "5 мин")
            ChoiceRow("Автоблокировка при бездействии", opts, autolock) { autolock = it; app.settings.autolockSeconds = it }
        }
        SecuritySection(app)
        MaskSection(app)

        // Данные
        GroupTitle("Данные")
        BackupSection(app)
        IntegritySection(app)
        Section("Шифрование") {
            Hint("Проверяет, что видео и база данных на телефоне действительно зашифрованы.")
            // busy is set before the coroutine launches, so the button is already disabled on the
            // next frame, and a second tap cannot start a second test.
            Button(onClick = {
                busy.value = true; report.value = "Проверяю…"
                // The vault self-test and the database check run off the main thread; the button
                // is re-enabled only after the result arrives.
                scope.launch { runSelfTest(app, report, busy) }
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Проверить шифрование") }
            // report stays null until the first tap, so no status line is shown when the screen
            // opens.
            report.value?.let { StatusText(it) }
        }

        // Просмотр
        GroupTitle("Просмотр")
        Section("Библиотека") {
            SwitchRow(
                "Показывать превью видео",
                "Выключи, если не хочешь, чтобы кадры из видео были видны в списке." +
                    " Вместо них будут пустые плашки.",
                thumbs,
            ) { thumbs = it; app.settings.showThumbs = it }
            SwitchRow(
                "Выключатель превью",
                "В библиотеке справа от поиска появится выключатель «Скрыть»:" +
                    " он размывает все превью одним нажатием.",
                blurCtl,
            ) { blurCtl = it; app.settings.blurControl = it }
        }
        Section("Плеер") {
            SwitchRow(
                "Звук выключен по умолчанию",
                "Видео начинается без звука, звук включается кнопкой динамика." +
                    " Громкость регулируется кнопками телефона.",
                muteDef,
            ) { muteDef = it; app.settings.muteByDefault = it }
            // The stored value is a percentage: picking "70%" writes 70 to volumeWarnPercent.
            val volOpts = listOf(40 to "40%", 60 to "60%", 70 to "70%", 90 to "90%")
            ChoiceRow("Предупреждать, если громкость выше", volOpts, volWarn) {
                volWarn = it; app.settings.volumeWarnPercent = it
            }
        }

        // Браузер и загрузки
        GroupTitle("Браузер и загрузки")
        Section("Браузер") {
            SwitchRow(
                "Запоминать входы на сайтах",
                "Cookies и данные сайтов сохраняются между запусками браузера.",
                rememberLogins,
            ) { rememberLogins = it; app.settings.rememberLogins = it }
            SwitchRow(
                "Без звука на сайтах",
                "Каждое видео на сайте начинается без звука; включить звук" +
                    " можно в плеере сайта.",
                siteMuted,
            ) {
                // The new value is stored before applyMute runs, and applyMute takes no argument,
                // so the browser is only told to re-apply muting after the choice is saved.
                siteMuted = it; app.settings.browserMuted = it; app.browser.applyMute()
            }
            SwitchRow(
                "Сохранять вкладки",
                "После закрытия приложения вкладки откроются снова (адреса" +
                    " хранятся в зашифрованном виде).",
                keepTabs,
            ) {
                // The setting is saved first and then the browser is notified, the same order as
                // the mute switch above.
                keepTabs = it; app.settings.saveTabs = it
                app.browser.onSaveTabsChanged()
            }
            SwitchRow(
                "Не закрывать страницы при блокировке",
                "После входа та же страница с открытым окном и введёнными данными." +
                    " Страницы ждут не дольше 10 минут, при быстром выходе и ложном" +
                    " PIN стираются сразу.",
                keepPages,
            ) { keepPages = it; app.settings.keepPagesOnLock = it }
        }
        // The PowerManager lookup is remembered, so it happens once instead of on every
        // recomposition.
        val pm = remember { ctx.getSystemService(Context.POWER_SERVICE) as PowerManager }
        // The initial read lets the first frame show the real status before the polling loop has
        // run once.
        var unrestricted by remember { mutableStateOf(pm.isIgnoringBatteryOptimizations(ctx.packageName)) }
        // Статус экономии батареи перепроверяется раз в секунду, пока экран открыт
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) starts once and is cancelled when the screen leaves
            // composition. The loop only ends there, at delay, which is the cancellation point.
            // Polling is what picks up a change the user makes in system settings and then returns
            // from.
            while (true) {
                unrestricted = pm.isIgnoringBatteryOptimizations(ctx.packageName)
                delay(1000)
            }
        }
        Section("Загрузки") {
            SwitchRow("Загружать только по Wi-Fi", null, wifiOnly) { wifiOnly = it; app.settings.downloadWifiOnly = it }
            // For example, once the exemption is granted, the next poll flips unrestricted to true
            // and this line switches to "без ограничений".
            Text("Работа в фоне: " + if (unrestricted) "без ограничений"
            else "система может останавливать")
            Hint("Чтобы загрузки не прерывались, когда приложение свёрнуто или закрыто, разреши работу без ограничений экономии батареи. Прерванная загрузка продолжится с того же места при следующем входе.")
            // The button is shown only while the app is still restricted, so it disappears within
            // about a second of the permission being granted.
            if (!unrestricted) {
                OutlinedButton(onClick = {
                    app.session.externalUi = true
                    try {
                        // session.externalUi is set before any system screen opens, and it stays
                        // set even if both intents fail. The first intent asks directly about this
                        // package via a "package:" URI, and any throwable from it falls through to
                        // the general battery-optimisation list.
                        ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:" + ctx.packageName)))
                    } catch (_: Throwable) {
                        // A failure of the fallback intent is swallowed, so nothing is shown and
                        // the button simply stays.
                        try { ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Throwable) {}
                    }
                }) { Text("Разрешить работу в фоне") }
            }
        }

        // О приложении
        GroupTitle("О приложении")
        Section("О приложении и лицензии") {
            Hint("Версия 1.0.197.")
        }
    }
}

/** Маскировка: закрытое приложение показывает заглушку вместо экрана входа. */
@Composable
fun MaskSection(app: App) {
    // The local copy is read from dummyLaunch once, and the switch writes the new value straight
    // back to the setting.
    var dummy by remember { mutableStateOf(app.settings.dummyLaunch) }
    Section("Маскировка") {
        SwitchRow(
            "Заглушка при запуске",
            "Вместо экрана входа Povi показывает «Приложение недоступно в вашем регионе». Чтобы ввести PIN, сверни приложение и открой снова.",
            dummy,
        ) { dummy = it; app.settings.dummyLaunch = it }
    }
}

/** Проверка библиотеки: быстрая (файлы на месте, размер верный) и полная (расшифровка каждого файла). */
@Composable
fun IntegritySection(app: App) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var last by remember { mutableStateOf(app.settings.lastIntegrityAt) }
    // check sets busy and a placeholder status before launching. While the run goes on, the
    // progress callback overwrites status with "Проверено done из total". The value of the whole
    // try expression then replaces that progress text. For example, a report with checked = 12 and
    // two problems gives "Проверено 12, проблем 2:" followed by each problem on its own line.
    fun check(deep: Boolean) {
        busy = true; status = "Проверяю…"
        scope.launch {
            status = try {
                val report = IntegrityChecker(app).run(deep) { done, total -> status = "Проверено $done из $total" }
                // The timestamp is saved whenever run returns, even when problems were found, and
                // is skipped only when it throws.
                app.settings.lastIntegrityAt = System.currentTimeMillis()
                last = app.settings.lastIntegrityAt
                if (report.ok) "Всё в порядке: проверено ${report.checked}."
                else "Проверено ${report.checked}, проблем ${report.problems.size}:\n" + report.problems.joinToString("\n")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the check instead of
                // showing it as a failure. The finally block still clears busy in that case.
                throw e
            } catch (e: Exception) {
                "Не удалось проверить: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // busy is cleared on every path, whether the check succeeds, fails or is
                // cancelled, so the buttons can never stay disabled.
                busy = false
            }
        }
    }
    Section("Проверка библиотеки") {
        Hint("Быстрая проверка смотрит, что каждый файл на месте и его размер верный. Полная ещё и расшифровывает каждый файл целиком, это дольше.")
        // last is 0 until a check has completed, and the hint stays hidden then.
        if (last > 0) Hint("Последняя проверка: ${dateText(last)}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons share one busy flag, so only one check, quick or full, can run from
            // this section at a time.
            Button(onClick = { check(false) }, enabled = !busy) { Text("Быстрая") }
            OutlinedButton(onClick = { check(true) }, enabled = !busy) { Text("Полная") }
        }
        status?.let { StatusText(it) }
    }
}

/** Date and time of a stored moment, in the phone's short format. */
internal fun dateText(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
