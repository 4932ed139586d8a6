/*
 * Draws one folder from the list as a TvButton, and a click writes that folder name into the
 * shared folderState.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Кнопка папки в ряду папок; текущая папка помечена точкой. */
internal class FolderRowButton(
    private val items: List<String>,
    private val folderState: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        val label =
            if (folderState.value == folder) {
                "● $folder"
            } else {
                folder
            }
        // Both the label and the accent compare against the same state value, so the dot
        // and the highlight always appear together; clicking the current folder writes the
        // same value again.
        val selected = folderState.value == folder
        TvButton(
            text = label,
            selected = selected,
            fontSize = 15,
            onClick = { folderState.value = folder })
    }
}
