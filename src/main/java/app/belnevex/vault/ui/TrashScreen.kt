/*
 * Shows the items in the vault's trash, taken from ctrl.trash, and lets the user restore one item,
 * erase one item for good, or empty the whole trash. The screen redraws whenever ctrl.trash or
 * ctrl.message emits a new value. Two local pieces of state, a flag and a pending entity, decide
 * which confirmation dialog is open. Both dialogs are drawn after the main Column, so they sit
 * over the list. Each controller action runs in a coroutine from the composition's scope, so the
 * click handler returns without waiting for it.
 */
package app.belnevex.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.App
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.library.isPhoto
import kotlinx.coroutines.launch

@Composable
fun TrashScreen(app: App, ctrl: LibraryController, onBack: () -> Unit) {
    // A system back press goes to the same onBack callback as the on-screen back button.
    BackHandler { onBack() }
    // collectAsState subscribes for as long as the screen is composed, so the list changes only
    // when ctrl.trash emits.
    val trash by ctrl.trash.collectAsState()
    val message by ctrl.message.collectAsState()
    val scope = rememberCoroutineScope()
    // Both values are remembered, so they survive recomposition but are lost when the screen
    // leaves composition.
    var showConfirmAll by remember { mutableStateOf(false) }
    // Holds the item waiting for permanent deletion, and null means the single-item dialog is
    // closed.
    var confirmOne by remember { mutableStateOf<VideoEntity?>(null) }
    // The clock is read once per recomposition and shared by every row, so all rows compute their
    // days left against the same instant.
    val now = System.currentTimeMillis()

    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NavigationBackButton(onBack)
            Text(
                "Корзина",
                modifier = Modifier.weight(1f),
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
            // The clear-all button appears only when the list has items, so the clear-all dialog
            // can't be opened for an empty trash.
            if (trash.isNotEmpty()) {
                TextButton(onClick = { showConfirmAll = true }) { Text("Очистить всё") }
            }
        }
        Text(
            "Фото и видео хранятся здесь 30 дней, потом стираются насовсем.",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A non-null message is shown as an error row until it is dismissed.
        message?.let { msg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    msg,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                )
                // Setting the controller's message to null hides this row on the next
                // recomposition.
                TextButton(onClick = { ctrl.message.value = null }) { Text("OK") }
            }
        }

        if (trash.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Корзина пуста",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's state attached to the right item when another row
                // is restored or purged.
                items(trash, key = { it.id }) { v ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                MaterialTheme.colorScheme.surface,
                                RoundedCornerShape(18.dp),
                            )
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Thumb(
                            app = app,
                            thumbId = v.thumbId,
                            modifier = Modifier
                                .width(88.dp)
                                .aspectRatio(1.6f)
                                .clip(RoundedCornerShape(10.dp)),
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 10.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                v.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // For a photo the duration is replaced by a fixed label. When
                            // deletedAt is null, now is passed as both arguments, so the days left
                            // are counted as if the item had just been deleted.
                            Text(
                                "${if (isPhoto(v)) "Фото" else LibraryLogic.formatDuration(v.durationMs)} · ${LibraryLogic.formatSize(v.sizeBytes)} · осталось дней: ${LibraryLogic.trashDaysLeft(v.deletedAt ?: now, now)}",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        TextButton(
                            onClick = { scope.launch { ctrl.restore(listOf(v.id)) } },
                        ) { Text("Восстановить") }
                        // This button only records the item and opens the confirmation dialog
                        // below, which does the actual deletion.
                        TextButton(onClick = { confirmOne = v }) { Text("Удалить") }
                    }
                }
            }
        }
    }

    if (showConfirmAll) {
        AlertDialog(
            onDismissRequest = { showConfirmAll = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmAll = false
                    scope.launch { ctrl.emptyTrash() }
                }) { Text("Очистить") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmAll = false }) { Text("Отмена") }
            },
            title = { Text("Очистить корзину?") },
            text = { Text("Все файлы в корзине (${trash.size}) будут стёрты без возможности вернуть.") },
        )
    }
    // The let keeps v for the lambdas, so the launched purge still has the item's id after
    // confirmOne has been reset to null.
    confirmOne?.let { v ->
        AlertDialog(
            onDismissRequest = { confirmOne = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmOne = null
                    scope.launch { ctrl.purge(listOf(v.id)) }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmOne = null }) { Text("Отмена") }
            },
            title = { Text("Удалить навсегда?") },
            text = { Text(v.title) },
        )
    }
}
