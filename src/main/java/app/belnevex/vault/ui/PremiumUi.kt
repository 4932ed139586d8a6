/*
 * Builds the Compose screens and dialogs for Premium status, the trial countdown, buying and
 * restoring the purchase through RuStore, and exporting the user's photos and videos once the
 * trial ends. BuyButtons holds all of its purchase state in local Compose state holders, and it
 * hands those same holders to the effect and click objects it builds, so anything those objects
 * set shows up at once in button labels, enabled flags and the status line. PremiumContent reads
 * the license state flow and passes the premium flag to BuyButtons. The dialogs and PremiumScreen
 * use BuyButtons with its default of not premium.
 */
package app.belnevex.vault.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.belnevex.vault.App
import kotlinx.coroutines.launch

/** "1 день" / "2–4 дня" / "5+ дней" по числу дней пробного периода. */
private fun dayWord(n: Int): String = when {
    // Russian plural choice by the last two digits. For 21, 21 % 10 is 1 and 21 % 100 is 21, so it
    // gives "день". For 11, the first rule fails on 11 % 100 and the second on 1, so it gives
    // "дней". For 22 it gives "дня". For 12, 12 % 10 is 2 but 12 falls in 12..14, so it gives
    // "дней".
    n % 10 == 1 && n % 100 != 11 -> "день"
    n % 10 in 2..4 && (n % 100 !in 12..14) -> "дня"
    else -> "дней"
}

/** Кнопки покупки, проверки и восстановления Premium через RuStore. */
@Composable
private fun BuyButtons(activity: FragmentActivity, app: App, premium: Boolean = false) {

    // Цена берётся из RuStore. До ответа — общий текст без суммы.
    val scope = rememberCoroutineScope()
    // Stays null until the price arrives. It also stays null if price() throws, because
    // runCatching turns the failure into null, and then the buy button shows no amount.
    val price = remember { mutableStateOf<String?>(null) }
    // While set, it disables every button in this group, so only one check or purchase runs at a
    // time.
    val busy = remember { mutableStateOf(false) }
    // Tells a running purchase apart from a running restore, so only the button that started the
    // work shows "Проверяю…".
    val buying = remember { mutableStateOf(false) }
    // When true, the "Войти в RuStore" button appears below the restore button.
    val restoreNeeded = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Keyed on premium, so the price is fetched again whenever the flag changes, and not at all
    // while Premium is owned.
    LaunchedEffect(premium) {
        if (!premium) price.value = runCatching { app.license.billing.price() }.getOrNull()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the effect is disposed and rebuilt when the owner changes. It
    // gets the same state holders as the buttons.
    DisposableEffect(lifecycleOwner, BuyButtonsLifecycleEffect(lifecycleOwner, scope, busy, buying, app, message, restoreNeeded))
    if (!premium) {
        // The buy button is shown only without Premium.
        Button(
            onClick = BuyButtonsBuyClick(app, scope, busy, buying, message, restoreNeeded, activity),
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            val amount = price.value
            Text(
                when {
                    busy.value && buying.value -> "Проверяю…"
                    // prettyPrice trims the store string. "999,00 руб." loses ",00" because a
                    // non-digit follows, then " руб." at the end becomes " ₽", giving "999 ₽".
                    amount != null -> "Купить Premium — ${prettyPrice(amount)}"
                    else -> "Купить Premium"
                }
            )
        }
    }
    // The restore or check button is always shown. Its click sets busy before launching, so both
    // buttons disable on the same frame. It also clears restoreNeeded, so the login button hides
    // until the restore action sets it again.
    OutlinedButton(
        onClick = {
            busy.value = true
            restoreNeeded.value = false
            message.value = "Проверяю покупку…"
            scope.launch { BuyButtonsRestoreAction(app, message, restoreNeeded, busy)() }
        },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth()
    ) {
        val label = when {
            // During a restore, busy is true and buying is false. The buy button therefore keeps
            // its price label but stays disabled.
            busy.value && !buying.value -> "Проверяю…"
            premium -> "Проверить покупку"
            else -> "Восстановить покупку"
        }
        Text(label)
    }
    if (restoreNeeded.value) {
        // openAuthorization returns a Boolean, and the message is picked from that result. The
        // user must then press restore again, because nothing here re-runs the check.
        OutlinedButton(
            onClick = {
                message.value =
                    if (app.license.billing.openAuthorization(activity)) {
                        "Войди в RuStore с аккаунтом покупки, затем вернись в Povi и повтори проверку."
                    } else {
                        "Не удалось открыть вход в RuStore. Открой магазин, войди в аккаунт покупки и повтори проверку."
                    }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Войти в RuStore") }
    }
    message.value?.let { text ->
        StatusText(text)
        // The copy button appears only for messages with this exact prefix, so the text written by
        // the purchase flow has to start with it. The whole message is copied under the clip label
        // "Povi".
        if (text.startsWith("Оплата не прошла")) {
            val context = LocalContext.current
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(
                        ClipboardManager::class.java
                    )
                    clipboard?.setPrimaryClip(
                        ClipData.newPlainText("Povi", text)
                    )
                    Toast.makeText(
                        context,
                        "Текст ошибки скопирован",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Копировать") }
        }
    }
}

/** Находит FragmentActivity в цепочке ContextWrapper. */
tailrec fun Context.findActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Premium card, shown only when the paywall is enabled. */
@Composable
fun PremiumSection(activity: FragmentActivity, app: App) {
    // With the paywall off, nothing is composed, not even the section frame.
    if (!app.license.paywall) return
    Section("Premium") { PremiumContent(activity, app) }
}

/** Premium status and purchase controls. */
@Composable
fun PremiumContent(activity: FragmentActivity, app: App) {
    // collectAsState recomposes this card each time the license state emits.
    val state = app.license.state.collectAsState().value
    // There are three cases. Premium comes first, then an active trial while daysLeft is above
    // zero, and otherwise the expired text, which also covers zero and negative values.
    if (state.premium) {
        Text("Premium навсегда", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
        Hint("Статус покупки проверяется через RuStore. На другом телефоне используй тот же аккаунт магазина и нажми «Восстановить покупку».")
        OutlinedButton(onClick = { }, enabled = false, modifier = Modifier.fillMaxWidth()) {
            Text("Открыть подробнее")
        }
    } else if (state.daysLeft > 0) {
        Text("Пробный период: осталось ${state.daysLeft} ${dayWord(state.daysLeft)}", fontWeight = FontWeight.Medium)
        Hint("Все функции открыты. Потом Premium — разовая покупка навсегда, без подписки и автосписаний.")
    } else {
        Text("Пробный период закончился", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
    }
    // Passing state.premium hides the buy button and relabels restore as "Проверить покупку" for
    // owners.
    BuyButtons(activity, app, state.premium)
}

/**
 * Условия пробного периода. Закрывается только кнопкой «OK».
 */
@Composable
fun TrialTermsDialog(onOk: () -> Unit) {
    // The empty onDismissRequest ignores back presses and taps outside, so only the OK button
    // calls onOk.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = { TextButton(onClick = onOk) { Text("OK") } },
        title = { Text("Условия пробного периода") },
        text = { Text("На время пробного периода открыты все функции. Потом нужен Premium — разовая покупка навсегда.") },
    )
}

/**
 * Предупреждение о конце пробного периода: условия + покупка. «OK» просто закрывает.
 */
@Composable
fun TrialWarningDialog(activity: FragmentActivity, app: App, days: Int, onClose: () -> Unit) {
    // Here onDismissRequest is onClose, so unlike the terms dialog, back presses and taps outside
    // also close it.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Пробный период: осталось $days ${dayWord(days)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("После окончания без Premium останется резервная копия и выгрузка своих фото и видео. Premium — разовая покупка навсегда.")
                BuyButtons(activity, app)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } }
    )
}

/**
 * Экран после конца пробного периода: покупка Premium, выгрузка своих фото и видео и
 * резервная копия.
 */
@Composable
fun PremiumScreen(activity: FragmentActivity, app: App) {
    val scope = rememberCoroutineScope()
    val exportMsg = remember { mutableStateOf<String?>(null) }
    // While true, it disables "Сохранить", so a second export can't start during a running one.
    val exporting = remember { mutableStateOf(false) }

    // The tree picker returns a folder URI or null. The callback clears externalUi first, so the
    // flag is reset whether the user picked a folder or cancelled.
    val picked = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        // Пикер закрыт.
        app.session.externalUi = false
        // A null URI means the picker was cancelled. The earlier message stays and no export
        // starts.
        if (uri == null) return@rememberLauncherForActivityResult
        // exporting is set before the coroutine launches, so the button disables at once.
        exporting.value = true
        exportMsg.value = "Выгружаю…"
        // The export's progress and result replace "Выгружаю…".
        scope.launch { runPremiumExport(app, uri, exportMsg, exporting) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Povi Premium",
            fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary
        )
        Text("Пробный период закончился. Чтобы и дальше смотреть, добавлять фото и видео и пользоваться всеми функциями, купи Premium.")
        Section("Premium навсегда") {
            Hint("• Разовая покупка, без подписки, автосписаний и рекламы.\n• Все функции: библиотека, плеер, Умный подбор, браузер, загрузки, просмотр на компьютере и ТВ, маскировка.\n• Покупка привязана к твоему VK ID в RuStore и восстанавливается на новом телефоне.")
            BuyButtons(activity, app)
        }
        Section("Забрать свои фото и видео") {
            Hint("Фото и видео остаются твоими: их можно выгрузить без шифрования в любую папку телефона, где их откроет галерея или любой плеер. Файлы в Povi при этом останутся.")
            OutlinedButton(
                onClick = {
                    val launchError = launchDocumentPicker({ app.session.externalUi = it }) {
                        // A null input opens the tree picker with no suggested starting folder.
                        picked.launch(null)
                    }
                    if (launchError != null) exportMsg.value = launchError
                },
                enabled = !exporting.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Сохранить") }
            // One status line serves both picker launch errors and export progress or results, so
            // the latest text replaces the previous one.
            exportMsg.value?.let { StatusText(it) }
        }
        BackupSection(app, false)
    }
}

/** Цена RuStore без нулевых копеек и с символом ₽. */
fun prettyPrice(p: String): String =
    p.replace(Regex("[.,]00(?=\\D|$)"), "")          // 999.00 / 999,00 → 999
        .replace(Regex("\\s*(руб\\.?|RUB)\\s*$", RegexOption.IGNORE_CASE), " ₽")
        .trim()
