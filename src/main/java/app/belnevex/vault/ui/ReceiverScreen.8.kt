/*
 * Two private screen pieces for a TV remote. RCard is a focusable card that sends OK/Enter key
 * presses and touch press/release to a TvRemotePress, which tells a tap from a long press, and
 * draws a focus ring while focused. PlanDialog is a full-screen form whose choices start from the
 * RLib settings. Its mode is either "best" or anything else, which shows the smart-pick options.
 * The form hands the current choices to onConfirm only when the confirm button is pressed.
 */
package app.belnevex.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.player.TvRemotePress

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun RCard(onClick: () -> Unit, onLong: (() -> Unit)?, modifier: Modifier, content: @Composable () -> Unit) {
    // Фокус показываем обводкой
    val tv = LocalTvStyle.current
    // Created once per card with no remember keys, so it keeps the onClick and onLong lambdas from
    // the first composition even if later recompositions pass new ones.
    val press = remember { TvRemotePress(onClick, onLong) }
    var focused by remember { mutableStateOf(false) }
    // The ring uses the secondary color only while focused. When unfocused, the border below gets
    // width 0 and a transparent color, so the ring disappears.
    val ring = if (focused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surfaceContainerLow
    // The Card's own onClick does nothing; clicks come from the press handler. Only non-KeyUp
    // events for Center, Enter and NumPadEnter go to press.onKey. Every other key returns false,
    // so D-pad navigation still moves focus. Losing focus resets the press so a held button cannot
    // fire later.
    Card(
        onClick = {},
        modifier = modifier
            .onPreviewKeyEvent { e -> if (e.type != KeyEventType.KeyUp && (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter)) press.onKey(e.type == KeyEventType.KeyDown) else false }
            .onPointerEvent(PointerEventType.Press) { press.onTouch(true) }
            .onPointerEvent(PointerEventType.Release) { press.onTouch(false) }
            .onFocusChanged { focused = it.isFocused; if (!it.isFocused) press.reset() }
            .focusable()
            .border(
                if (focused) tv.focusRingWidth else 0.dp,
                if (focused) ring else Color.Transparent,
                RoundedCornerShape(if (focused) 24.dp else 16.dp)
            ),
        shape = RoundedCornerShape(if (focused) 24.dp else 16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (focused) MaterialTheme.colorScheme.surfaceContainerHighest
            else MaterialTheme.colorScheme.surfaceContainer,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        border = BorderStroke(1.dp, if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
    ) { content() }
}

@Composable
private fun PlanDialog(
    mode: String,
    lib: RLib,
    listSize: Int,
    onDismiss: () -> Unit,
    onConfirm: (sec: Int, count: Int, src: Int, auto: Boolean) -> Unit
) {
    // These values are seeded from lib once, with no keys, so a later change to lib does not reset
    // what the user has picked.
    var sec by remember { mutableStateOf(lib.smartSec) }
    var count by remember { mutableStateOf(lib.smartCount) }
    // Clamped to 0..1 because only two source buttons exist. For example, a stored 2 shows and
    // sends as 1.
    var src by remember { mutableStateOf(lib.smartSource.coerceIn(0, 1)) }
    // Each mode reads its own saved switching flag: bestAuto for "best", smartAuto otherwise.
    var auto by remember { mutableStateOf(if (mode == "best") lib.bestAuto else lib.smartAuto) }     // true = авто, false = кнопками
    // Back closes the form without confirming.
    BackHandler { onDismiss() }
    // Сразу ставим фокус внутрь диалога
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if firstFocus is attached to nothing. In smart mode it is attached only
    // to the button matching sec, so a stored sec of 4 leaves it unattached. runCatching swallows
    // that error.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(if (mode == "best") "✦ Включить лучшее" else "⚡ Умный подбор", color = MaterialTheme.colorScheme.primary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // In "best" mode the seconds, count and source pickers are hidden, yet onConfirm still
        // receives their seeded values.
        if (mode == "best") {
            Hint("Самые часто смотренные моменты из всей библиотеки телефона, каждый раз немного в другом порядке.")
        } else {
            Hint("Из каждого видео берутся лучшие моменты и идут одной лентой: метки, самые часто смотренные места, затем места из основной части ролика.")
            Text("Секунд в каждом моменте")
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button for the current sec is the initial focus target. Any other button
                // gets a null requester.
                items(listOf(3, 5, 7, 10, 15, 30, 60)) { s -> TvButton("${s}с", selected = sec == s, onClick = { sec = s }, requester = if (s == sec) firstFocus else null) }
            }
            Text("Моментов из каждого видео")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(1, 2, 3, 5).forEach { n -> TvButton("$n", selected = count == n, onClick = { count = n }) }
            }
            Text("Откуда брать")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TvButton("Вся библиотека", selected = src == 0, onClick = { src = 0 })
                TvButton("Этот список ($listSize)", selected = src == 1, onClick = { src = 1 })
            }
        }
        Text("Переключение")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // In "best" mode the Auto button takes initial focus, since the seconds row is not
            // shown.
            TvButton("Авто", selected = auto, onClick = { auto = true }, requester = if (mode == "best") firstFocus else null)
            TvButton("Сам (кнопками)", selected = !auto, onClick = { auto = false })
        }
        // The hint switches live with auto and describes how the remote keys behave in the chosen
        // switching mode.
        Hint(
            if (auto) "Моменты идут сами. ← → — перемотка момента, ОК — пауза, ↓ — кнопки перехода к предыдущему или следующему моменту. «Назад» скрывает панель, следующее нажатие — выход."
            else "Момент повторяется. ← → — перемотка, ОК — пауза. Нажми ↓, чтобы выбрать предыдущий или следующий момент кнопками. «Назад» скрывает панель, следующее нажатие — выход."
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Passes the current state to onConfirm. The form does not close itself here, so
            // closing is up to the caller.
            TvButton("Собрать и смотреть", selected = true, onClick = { onConfirm(sec, count, src, auto) })
            TvButton("Отмена", onClick = onDismiss)
        }
    }
}
