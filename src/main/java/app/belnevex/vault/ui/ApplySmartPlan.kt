/*
 * Requests a smart plan for the selected ids; a non-empty plan goes to onBest with the replace
 * flag, and an empty one opens an info dialog.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment

internal suspend fun applySmartPlan(
    controller: LibraryController,
    selectedIds: Collection<String>,
    smartTargetSec: MutableState<Int>,
    smartTopK: MutableState<Int>,
    dialog: MutableState<Dlg?>,
    replaceExact: MutableState<Boolean>,
    onBest: (List<Segment>, Boolean) -> Unit
) {
    // Target seconds and top-K are read from state once, when the plan is requested.
    val best: List<Segment> = controller.smartPlan(selectedIds, smartTargetSec.value, smartTopK.value)
    if (best.isEmpty()) {
        dialog.value = Dlg.Info("Нет подходящих видео для подбора.")
    } else {
        onBest(best, replaceExact.value)
    }
}
