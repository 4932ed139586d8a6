/*
 * Shows a remote video library as a two-column grid, with a centred placeholder until a library is
 * present in the remembered state. The library, the current selection and the status text all live
 * in state remembered by this composable. Favourite and view changes are posted to the remote
 * client on the IO dispatcher and applied to a copied library value. The mix callback builds a
 * selection from a range of videos without calling the client.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.App
import app.belnevex.vault.gallery.GalleryFilter
import app.belnevex.vault.library.Segment
import app.belnevex.vault.remote.RemoteClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun LibStage(client: RemoteClient, app: App, onEdit: () -> Unit) {
    // Coroutines launched here are tied to this composition, so pending posts are cancelled when
    // the screen leaves it.
    val scope: CoroutineScope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var lib by remember { mutableStateOf<RLib?>(null) }
    var query by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf<RSort>(RSort.Added) }
    var sortOpen by remember { mutableStateOf(false) }
    var selection by remember { mutableStateOf<Pair<List<RVideo>, Int>>(emptyList<RVideo>() to 0) }
    var found by remember { mutableStateOf<Pair<List<RVideo>, String>>(emptyList<RVideo>() to "") }
    var filter by remember { mutableStateOf<GalleryFilter?>(null) }
    var mixOpen by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(0) }
    var pairing by remember { mutableStateOf<String?>(null) }
    var segments by remember { mutableStateOf<Pair<List<Segment>, Boolean>>(emptyList<Segment>() to false) }
    var status by remember { mutableStateOf("Загружаем библиотеку…") }

    // Подпись ролика по его месту в текущей подборке (только в режиме номеров).
    val currentSelection = selection
    // Keyed on the selection so the lambda sees the current list. The label is the 1-based
    // position, so the second picked video reads "Видео 2".
    val selectionLabel = remember(currentSelection) {
        { it: RVideo -> if (lib?.numbers == true) "Видео ${currentSelection.first.indexOf(it) + 1}" else null }
    }

    // A local copy lets the compiler smart-cast the delegated var to non-null for the rest of the
    // function.
    val l = lib
    if (l == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A pairing message replaces the status text, and both texts open settings through
            // onEdit.
            if (pairing != null) {
                Column(Modifier.padding(20.dp).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(pairing!!, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onEdit() })
                    Text("Открыть настройки", color = L4Accent, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp).clickable { onEdit() })
                }
            } else { Text(status, color = L4Dim) }
        }
        // The grid is composed only once a library exists.
        return
    }

    val liveVideos = l.videos
    val numbers: Map<String, Int> = videoNumbers(liveVideos)
    fun label(v: RVideo): String {
        // The number is used only in numbers mode and only when the id has an entry; otherwise the
        // title is shown.
        if (l.numbers) numbers[v.id]?.let { return "$it" }
        return v.title
    }
    fun toggleFav(v: RVideo) {
        // The target value is computed before launching, from the video as it was drawn.
        val next = !v.fav
        scope.launch {
            // runCatching swallows failures, so the star changes only after a successful post.
            withContext(Dispatchers.IO) { runCatching { client.post("/api/toggleFav", JSONObject().put("id", v.id).put("fav", next)) } }
                .onSuccess {
                    lib = l.copy(videos = l.videos.map { if (it.id == v.id) it.copy(fav = next) else it })
                }
        }
    }
    fun setView(key: String, on: Boolean) {
        // The change is applied locally before the post, and a failed post does not roll it back;
        // any key other than "numbers" sets titles.
        lib = if (key == "numbers") l.copy(numbers = on) else l.copy(titles = on)
        scope.launch { withContext(Dispatchers.IO) { runCatching { client.post("/api/setView", JSONObject().put(key, on)) } } }
    }

    // Rebuilt when the video list changes, so the pool always comes from the current list.
    val onMix: (Int, Int, Int, Boolean) -> Unit = remember(liveVideos) {
        { from, to, count, shuffle ->
            pairing = null
            status = "Телефон собирает подборку…"
            scope.launch {
                // The bounds are inclusive indices: from=2 and to=4 keep indices 2, 3 and 4.
                val pool = liveVideos.filterIndexed { i, _ -> i in from..to }
                val picked = (if (shuffle) pool.shuffled() else pool).take(count)
                // The requested count is stored with the picks even when the pool is smaller, so
                // it can exceed the list size.
                selection = picked to count
                status = ""
            }
        }
    }

    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize()) {
        // Шапка растянута на всю ширину сетки.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text(status, color = L4Dim)
            }
        }
        // Keying by id keeps item identity when the library copy replaces the list.
        items(liveVideos, key = { it.id }) { v ->
            Row(Modifier.padding(6.dp)) {
                Text(label(v), color = Color.White)
                Text(if (v.fav) "★" else "☆", color = L4Accent, modifier = Modifier.padding(start = 6.dp).clickable { toggleFav(v) })
            }
        }
    }
}
