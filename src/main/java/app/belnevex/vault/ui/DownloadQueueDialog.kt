/*
 * Shows the browser download queue as a dialog. The job list from DownloadCenter is collected as
 * state, split into titled groups by DownloadQueue.groups, and each job is drawn as a row with its
 * status text, progress bar, size line and buttons. A one-second clock runs only while some
 * running job has a retry time, so the status text can count down to that retry. Every button
 * hands its action to DownloadCenter, by job id for running jobs and by job key for resumable
 * ones.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.belnevex.vault.download.DownState
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.download.DownloadGroup
import app.belnevex.vault.download.DownloadJob
import app.belnevex.vault.download.DownloadQueue
import app.belnevex.vault.download.DownloadReason
import app.belnevex.vault.library.LibraryLogic

import kotlinx.coroutines.delay

/** Очередь скачиваний из браузера с понятными статусами причины и таймером автоповтора. */
@Composable
fun DownloadQueueDialog(center: DownloadCenter, onDismiss: () -> Unit) {
    val jobs by center.jobs.collectAsState()
    // Grouping is redone only when a new jobs list arrives, not on every clock tick.
    val groups = remember(jobs) { DownloadQueue.groups(jobs) }
    // Held in Compose state so that each tick recomposes the rows that read it.
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val timedRetries = jobs.any { it.state == DownState.RUNNING && it.retryAtMs != null }
    // Keyed on the flag: when it turns false the ticking coroutine is cancelled and the new one
    // returns at once. The endless loop therefore stops only through that cancellation or when the
    // dialog leaves composition.
    LaunchedEffect(timedRetries) {
        if (!timedRetries) return@LaunchedEffect
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // Clearing is enabled only while at least one job is neither running nor resumable.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        dismissButton = {
            TextButton(
                onClick = center::clearFinished,
                enabled = jobs.any { it.state != DownState.RUNNING && !it.canResume },
            ) { Text("Убрать завершённые") }
        },
        title = { Text("Очередь скачиваний") },
        text = {
            if (jobs.isEmpty()) {
                Text("Здесь появятся загрузки из браузера")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Header keys use the group name and row keys use the job id, so the two kinds
                    // never collide. LazyColumn rejects duplicate keys, so each job id must appear
                    // at most once across all groups.
                    groups.forEach { (group, rows) ->
                        item(key = "group:${group.name}") {
                            Text(
                                "${group.title} · ${rows.size}",
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        // The clock value is read here, inside the item, so a tick recomposes the
                        // visible rows but leaves the grouping untouched.
                        items(rows, key = { "job:${it.id}" }) { job ->
                            DownloadQueueRow(job, group, nowMs.longValue, center)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun DownloadQueueRow(
    job: DownloadJob,
    group: DownloadGroup,
    nowMs: Long,
    center: DownloadCenter,
) {
    // Colour follows the group, not the raw state, so every row in a group shares one status
    // colour.
    val statusColor = when (group) {
        DownloadGroup.FAILED -> MaterialTheme.colorScheme.error
        DownloadGroup.COMPLETED -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    ) {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                job.name,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(DownloadQueue.status(job, nowMs), color = statusColor, style = MaterialTheme.typography.bodySmall)
            if (job.state != DownState.DONE) {
                // The bar moves without a value while processing or loading a page, or while a
                // running job has no reason and no known total. A job that is not done but has no
                // total and none of these cases gets no bar at all.
                if (
                    job.reason == DownloadReason.PROCESSING ||
                    job.reason == DownloadReason.PAGE ||
                    (job.state == DownState.RUNNING && job.reason == DownloadReason.NONE && job.total <= 0L)
                ) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else if (job.total > 0L) {
                    // Example: 300 of 1200 bytes gives 0.25. If bytes exceed total, the value is
                    // clamped to 1.
                    LinearProgressIndicator(
                        progress = { (job.bytes.toDouble() / job.total).coerceIn(0.0, 1.0).toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // With only bytes known, just the size is shown. With a total of 2048 and 512 bytes,
            // the line reads the two sizes and 25%, clamped to the 0–100 range.
            if (job.bytes > 0L || job.total > 0L) {
                Text(
                    LibraryLogic.formatSize(job.bytes) +
                        if (job.total > 0L) {
                            " из ${LibraryLogic.formatSize(job.total)} · " +
                                (job.bytes.toDouble() * 100 / job.total).toInt().coerceIn(0, 100) + "%"
                        } else {
                            ""
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (job.state == DownState.RUNNING) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel is always offered for a running job, while pause appears only when
                    // DownloadQueue.canPause allows it.
                    if (DownloadQueue.canPause(job)) {
                        TextButton(onClick = { center.pause(job.id) }) { Text("Приостановить") }
                    }
                    TextButton(onClick = { center.cancel(job.id) }) { Text("Отмена") }
                }
            } else if (job.canResume && job.key != null) {
                // Offered only for non-running jobs that can resume and have a key. Both actions
                // address the job by that key rather than by its id.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { center.discard(job.key) }) { Text("Удалить часть") }
                    TextButton(onClick = { center.resume(job.key) }) { Text("Продолжить") }
                }
            }
        }
    }
}
