/*
 * Shows the card for the on-device PIN-locked library mode; clicking it calls onMain.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun ModeChoiceMain(
    isTv: Boolean,
    first: FocusRequester,
    onMain: () -> Unit,
) {
    // The first focus requester is passed only when not on TV.
    ChoiceCard(
        title = "Хранить видео здесь",
        body = "Своя закрытая библиотека с PIN. Для телефона.",
        initialFocus = if (!isTv) first else null,
        onClick = onMain,
    )
}
