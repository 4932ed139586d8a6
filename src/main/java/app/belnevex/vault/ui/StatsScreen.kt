/*
 * Shows watch statistics worked out from the controller's watched-day rows and raw video list.
 * Both flows are collected as state, and `StatsLogic.compute` turns them, with today's date, into
 * one result that every section reads. The most-watched list is paged locally with a counter that
 * grows by `TOP_PAGE_SIZE`. Tapping a row raises a shared `opening` flag and launches
 * `openTopWatched` in the screen's coroutine scope. That call gets a callback that wraps the video
 * in `Screen.Play` with `fromStats = true` and passes it to `open`.
 */
package app.belnevex.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.App
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.LibraryLogic
import app.belnevex.vault.library.StatsLogic
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Watch statistics from the watched days: totals, the streak, the last 14 days and the most watched
 * videos, a page at a time; a top entry opens in the player through [open].
 */
@Composable
internal fun StatsScreen(app: App, ctrl: LibraryController, open: (Screen) -> Unit, onBack: () -> Unit) {
    // System Back goes to the same `onBack` as the header button, for as long as this screen is
    // composed.
    BackHandler { onBack() }
    val rows by ctrl.watchDays.collectAsState()
    val videos by ctrl.rawVideos.collectAsState()
    // Keyed on both inputs, so the stats are computed again only when either flow emits; the date
    // is read at that moment, so a day boundary shows only on the next emission.
    val st = remember(rows, videos) { StatsLogic.compute(rows, videos, LocalDate.now()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Set while a top entry is being opened, so a second tap does not open another.
    val opening = remember { mutableStateOf(false) }
    // A plain `remember`, so the page count starts again at one page whenever the screen leaves
    // composition and returns.
    var shown by remember { mutableIntStateOf(StatsLogic.TOP_PAGE_SIZE) }
    // A function reference, so each duration below reads as `h(ms)`.
    val h = StatsLogic::humanDuration
    // A full month name after the day number, in the default locale.
    val day = DateTimeFormatter.ofPattern("d MMMM")

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NavigationBackButton(onBack)
            Text("Статистика", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        }
        Section("Просмотр") {
            StatLine("Сегодня", h(st.todayMs))
            StatLine("За 7 дней", h(st.weekMs))
            StatLine("За 30 дней", h(st.monthMs))
            StatLine("Всего", h(st.totalMs))
            StatLine("Дней с просмотром", "${st.activeDays}")
            StatLine("В среднем за такой день", h(st.avgPerActiveDayMs))
            StatLine("Дней подряд", "${st.streak}")
            // The pair is destructured into the date and its milliseconds; when `bestDay` or
            // `firstDay` is null, that line is left out.
            st.bestDay?.let { (d, ms) -> StatLine("Лучший день", "${d.format(day)} · ${h(ms)}") }
            st.firstDay?.let { StatLine("Первый просмотр", it.format(day)) }
        }
        // The 14-day block gets a short month name, so its rows stay narrow.
        Section("Последние 14 дней") { StatsLast14Block(st, DateTimeFormatter.ofPattern("d MMM")) }
        Section("Библиотека") {
            StatLine("Видео", "${st.videoCount}")
            StatLine("Объём", LibraryLogic.formatSize(st.librarySize))
            StatLine("Длительность", h(st.libraryDurationMs))
        }
        Section("Чаще всего смотришь") {
            if (st.top.isEmpty()) Hint("Здесь появятся видео, которые ты смотришь чаще всего.")
            // `take` returns the whole list once `shown` passes its size. Numbers come from the
            // position in `top`, so paging never renumbers an entry.
            st.top.take(shown).forEachIndexed { i, w ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !opening.value) {
                        // The flag is raised inside the click itself, before the coroutine runs.
                        // The next recomposition disables every row, so a quick second tap cannot
                        // launch another open.
                        opening.value = true
                        // The flag's state object is passed to `openTopWatched`. Since `scope`
                        // belongs to this composition, leaving the screen cancels an open still in
                        // progress.
                        scope.launch { openTopWatched(ctrl, w, { v -> open(Screen.Play(v, fromStats = true)) }, context, opening) }
                    }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the title all width left after the duration, and one
                    // ellipsized line keeps the duration visible however long the title is.
                    Text("${i + 1}. ${w.title}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(h(w.watchedMs), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // "More" shows while entries are still hidden. "Fold" shows only once the list has
            // grown past one page and everything is shown. With a page size of P and P or fewer
            // entries, neither button shows.
            if (st.top.size > shown) {
                TextButton(onClick = { shown += StatsLogic.TOP_PAGE_SIZE }) { Text("Показать ещё") }
            } else if (shown > StatsLogic.TOP_PAGE_SIZE) {
                // Folding the list back also brings the screen back to its top.
                TextButton(onClick = { shown = StatsLogic.TOP_PAGE_SIZE; scope.launch { resetStatsScroll(scroll) } }) { Text("Свернуть") }
            }
        }
    }
}

/**
 * One label and value row: the label takes the remaining width in the muted colour, and the value
 * sits at its own width on the right.
 */
@Composable
private fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}
