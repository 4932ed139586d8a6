/*
 * Draws a bar chart of the daily counts in Stats.last14, with one equal-width bar per entry scaled
 * against the largest count. A caption row below shows the first entry's date on the left and a
 * fixed label on the right.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belnevex.vault.library.Stats
import java.time.format.DateTimeFormatter

@Composable
fun StatsLast14Block(st: Stats, shortFmt: DateTimeFormatter) {
    val maxC = st.last14.maxOfOrNull { it.second } ?: 0L
    // Clamping to 1 stops the division below from dividing by zero when every count is 0 or the
    // list is empty.
    val denom = maxC.coerceAtLeast(1L)
    Row(
        modifier = Modifier.fillMaxWidth().height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        st.last14.forEachIndexed { _, (_, count) ->
            val frac = if (count == 0L) 0.03f else (count.toFloat() / denom).coerceIn(0.06f, 1f)
            val barColor = if (count == 0L) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.primary
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(frac)
                    .background(barColor, RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
            )
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // first() throws on an empty last14, so this caption needs at least one entry.
        Text(st.last14.first().first.format(shortFmt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        Text("сегодня", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}
