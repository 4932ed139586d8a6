/*
 * Shows an about dialog with the app name, version text, two document links and a support-mail
 * action. Each outside action goes through openExternal, which reports whether an activity could
 * be started, and a success closes the dialog through onDismiss. When no app accepts the mailto
 * intent, the mailFallback flag brings up a second dialog that copies the support address to the
 * clipboard. A failed document link shows a long toast instead.
 */
package app.belnevex.vault.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AppInfoDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Set true only when the mail intent could not be started. It drives the second dialog below,
    // and that dialog's buttons and dismiss request clear it again.
    var mailFallback by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = null,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The title slot is null, so the name is drawn inside the verticalScroll column
                // and scrolls with the rest of the content on short screens.
                Text(text = "Povi", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The version and build shown here are written out again as the arguments to
                    // SupportContact in the confirm button, so both places must change together.
                    Text(text = "Версия 1.0.197 · сборка 197", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Text(text = "Разработчик Example Labs", style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(6.dp))
                // heightIn(min = 48.dp) keeps each link at least 48dp tall even though its
                // vertical content padding is only 6dp.
                TextButton(
                    onClick = { openDocument(context, onDismiss, "https://appsite.example/privacy") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    contentPadding = PaddingValues(vertical = 6.dp),
                ) {}
                TextButton(
                    onClick = { openDocument(context, onDismiss, "https://appsite.example/terms") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    contentPadding = PaddingValues(vertical = 6.dp),
                ) {}
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val subject = SupportContact.subject("1.0.197")
                val body = SupportContact.body(
                    "1.0.197",
                    "197",
                    Build.VERSION.RELEASE,
                )
                val uri = Uri.parse(
                    "mailto:support@appmail.example?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}",
                )
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, body)
                if (openExternal(context, intent)) {
                    // The subject and body go both into the mailto query, encoded with Uri.encode,
                    // and into the EXTRA_SUBJECT and EXTRA_TEXT extras, so a mail app that reads
                    // either source gets them. The dialog closes only after startActivity returns
                    // without throwing.
                    onDismiss()
                } else {
                    mailFallback = true
                }
            }) {}
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {}
        },
    )
    // The main dialog is not conditional, so it stays composed underneath while this fallback
    // dialog is shown.
    if (mailFallback) {
        AlertDialog(
            onDismissRequest = { mailFallback = false },
            title = {},
            text = {},
            confirmButton = {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Поддержка Povi", "support@appmail.example"))
                    mailFallback = false
                    Toast.makeText(context, "Адрес скопирован", Toast.LENGTH_SHORT).show()
                }) {}
            },
            dismissButton = {
                TextButton(onClick = { mailFallback = false }) {}
            },
        )
    }
}

/**
 * Opens url with ACTION_VIEW. On success it closes the about dialog. On failure the dialog stays
 * open and a toast is shown.
 */
private fun openDocument(
    context: Context,
    onDismiss: () -> Unit,
    url: String,
) {
    if (openExternal(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
        onDismiss()
    } else {
        // LENGTH_LONG gives the user time to read the site name and type it in by hand.
        Toast.makeText(
            context,
            "Не удалось открыть браузер. Документы доступны на appsite.example",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Safe external open: a missing handler / SecurityException must never crash the app.
 * Returns whether an activity handled the intent.
 */
private fun openExternal(context: Context, intent: Intent): Boolean = try {
    // The result is true as soon as startActivity returns. It does not tell whether the other app
    // went on to show anything.
    context.startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}
