/*
 * Shows a dialog for choosing, per site, whether browser logins are kept, forgotten or follow the
 * general setting, and for clearing one site's data. Rules, pending cleanups, the current URL and
 * a status message come from holder flows collected as Compose state, so each emission recomposes
 * the dialog. Every change goes back through holder calls (setSiteLoginMode, clearSite) instead of
 * local edits. The text field holds the site being edited, and a second confirmation dialog is
 * drawn over the first only while a cleanup target is stored.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.webkit.WebViewCompat
import app.belnevex.vault.web.BrowserHolder
import app.belnevex.vault.web.BrowserSitePolicy
import app.belnevex.vault.web.SiteLoginMode

/**
 * The dialog keeps no rule state of its own, so a chosen mode appears only once the holder's
 * siteRules flow emits it; closing goes only through onDismiss.
 */
@Composable
internal fun SitePrivacyDialog(holder: BrowserHolder, onDismiss: () -> Unit) {
    val currentUrl by holder.url.collectAsState()
    val rules by holder.siteRules.collectAsState()
    val cleanupPending by holder.siteCleanupPending.collectAsState()
    val policyMessage by holder.sitePrivacyMessage.collectAsState()
    val currentSite = BrowserSitePolicy.site(currentUrl)
    // remember has no key, so the initial value is computed once. It is the current page's site,
    // else the alphabetically first site with a rule, else an empty string. Later navigation never
    // overwrites what the user typed. Example: with no current site and rules for b.org and a.com,
    // the field starts at a.com.
    val input = remember {
        mutableStateOf(currentSite ?: rules.keys.sorted().firstOrNull().orEmpty())
    }
    val cleanupConfirmation = remember { mutableStateOf<String?>(null) }
    // This is recomputed on every keystroke. A null result means the typed text is not accepted as
    // a site, which hides the mode controls and the cleanup button below.
    val site = BrowserSitePolicy.site(input.value)
    // A site with no stored rule reads as DEFAULT.
    val mode = rules[site] ?: SiteLoginMode.DEFAULT
    val generalRemember = holder.remembersLogins()
    val cleanupSupported = holder.supportsSiteCleanup()
    val siteBusy = site in cleanupPending
    val context = LocalContext.current
    // This is looked up once per dialog. An exception or a missing package leaves null, and the
    // warning below then simply omits the version.
    val webViewVersion = remember {
        runCatching { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }
            .getOrNull()
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onDismiss) { Text("Готово") }
    }, title = {
        Text("Данные сайтов")
    }, text = {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 540.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Правило действует на весь домен сайта и его поддомены. Входы на других доменах, в том числе сервисах общего входа, сохраняют свои настройки.",
            )
            if (!generalRemember) {
                Text(
                    "Общее запоминание выключено — входы всех сайтов очищаются. Чтобы сохранять отдельные входы, включи «Запоминать входы» в меню браузера.",
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (!cleanupSupported) {
                val version = webViewVersion?.let { " ($it)" }.orEmpty()
                Text(
                    "Этот WebView$version не поддерживает точечную очистку. Обнови Android System WebView или Chrome. Очистка одного сайта и новые правила «Не сохранять» пока недоступны.",
                    color = MaterialTheme.colorScheme.error,
                )
                // This is shown only when some stored rule is FORGET, because such rules exist but
                // cannot be applied without site cleanup support.
                if (rules.values.any { it == SiteLoginMode.FORGET }) {
                    Text(
                        "Сохранённые правила «Не сохранять» сейчас нельзя применить. Переходы на эти сайты при включённом запоминании приостановлены до обновления WebView или изменения правила.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The current page's site comes first, then ruled sites in sorted order. distinct
            // drops the repeat when the current site already has a rule. Example: current a.com
            // with rules for c.net and a.com gives a.com, c.net.
            val siteOptions = listOfNotNull(currentSite)
                .plus(rules.keys.sorted())
                .distinct()
            if (siteOptions.isNotEmpty()) {
                Text("Сайты с настройками", style = MaterialTheme.typography.labelLarge)
                for (option in siteOptions) {
                    val optionMode = rules[option] ?: SiteLoginMode.DEFAULT
                    val optionLabel = when (optionMode) {
                        SiteLoginMode.DEFAULT -> "По умолчанию"
                        SiteLoginMode.KEEP -> "Сохранять"
                        SiteLoginMode.FORGET -> "Не сохранять"
                    }
                    TextButton(
                        onClick = { input.value = option },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The bullet marks the entry equal to the site parsed from the text field,
                        // not necessarily the current page.
                        val prefix = if (site == option) "• " else ""
                        Text("$prefix$option · $optionLabel")
                    }
                }
            }
            OutlinedTextField(
                input.value,
                { input.value = it },
                singleLine = true,
                label = { Text("Сайт") },
                modifier = Modifier.fillMaxWidth(),
            )
            if (site == null) {
                Text(
                    "Введи адрес сайта, например example.com. Локальные адреса и IP здесь не поддерживаются.",
                )
            } else {
                Text("$site и все его поддомены", style = MaterialTheme.typography.labelLarge)
                listOf(
                    SiteLoginMode.DEFAULT to "По общему правилу",
                    SiteLoginMode.KEEP to "Сохранять вход",
                    SiteLoginMode.FORGET to "Не сохранять вход",
                ).forEach { (optionMode, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Every option is disabled while this site's cleanup is pending. With
                        // general remembering off, only DEFAULT stays enabled. FORGET also
                        // requires site cleanup support. Example: with remembering on, cleanup
                        // unsupported and not busy, DEFAULT and KEEP are enabled and FORGET is
                        // disabled.
                        val enabled = !siteBusy && (optionMode == SiteLoginMode.DEFAULT ||
                            generalRemember) &&
                            (optionMode != SiteLoginMode.FORGET || cleanupSupported)
                        // The radio button and the text button share one action and one enabled
                        // state, so either can be tapped.
                        RadioButton(
                            selected = mode == optionMode,
                            onClick = { holder.setSiteLoginMode(site, optionMode) },
                            enabled = enabled,
                        )
                        TextButton(
                            onClick = { holder.setSiteLoginMode(site, optionMode) },
                            enabled = enabled,
                        ) { Text(label) }
                    }
                }
                // The warning about deletion on close or lock appears only when a FORGET rule can
                // take effect, that is, with general remembering on.
                if (mode == SiteLoginMode.FORGET && generalRemember) {
                    Text(
                        "При закрытии браузера или блокировке данные этого сайта удаляются. Все открытые страницы браузера закрываются и при возвращении загружаются заново, даже если включено сохранение страниц в памяти. Если читается загрузка со страницы, очистка ждёт окончания чтения.",
                    )
                }
                // Clearing does not start here. The button only stores the site, so the
                // confirmation dialog below asks first.
                val cleanupEnabled = cleanupSupported && !siteBusy
                TextButton(
                    onClick = { cleanupConfirmation.value = site },
                    enabled = cleanupEnabled,
                ) {
                    Text(if (siteBusy) "Очистка данных…" else "Очистить данные этого сайта")
                }
            }
            // This is the holder's latest message, placed under all controls and shown only when
            // non-null.
            policyMessage?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    })
    // targetSite is read from the stored confirmation state, not the text field, so editing the
    // field while the confirmation is open does not change which site is cleared. The state is
    // reset before clearSite is called, which removes the confirmation on the next recomposition.
    cleanupConfirmation.value?.let { targetSite ->
        AlertDialog(
            onDismissRequest = { cleanupConfirmation.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        cleanupConfirmation.value = null
                        holder.clearSite(targetSite)
                    },
                ) { Text("Очистить") }
            },
            dismissButton = {
                TextButton({ cleanupConfirmation.value = null }) { Text("Отмена") }
            },
            title = { Text("Очистить $targetSite?") },
            text = {
                Text(
                    "Будут закрыты открытые страницы $targetSite и его поддоменов, удалены накопленные cookies, кэш и данные сайтов. Самостоятельные входы на других сайтах сохраняются; данные встроенного содержимого входят в очистку. Сервис общего входа может авторизовать тебя снова. Открытые страницы других сайтов могут создать данные этого сайта заново. Видеотека, закладки и загрузки Povi сохранятся.",
                )
            },
        )
    }
}
