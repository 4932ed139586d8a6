/*
 * Builds two parts of a remote video UI: a modal dialog for setting plan numbers and a shuffle
 * flag, and a card showing one video's thumbnail, name, optional score and play overlay. The
 * dialog holds its four values in local remembered state and edits them through NumberRow
 * steppers. It hands them to onConfirm only when Create is pressed; Cancel or dismissing discards
 * them. The card asks thumbnail() for an image using a request counter, and raising that counter,
 * on a timer or a tap, asks again.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.belnevex.vault.remote.RemoteClient

@Composable
private fun PlanDialog(
    host: String,
    lib: RLib,
    total: Int,
    onDismiss: () -> Unit,
    onConfirm: (day: Int, overall: Int, perSession: Int, shuffle: Boolean) -> Unit,
) {
    // Starting values are 10 per day, every video in the library overall, 1 per pass, and shuffle
    // off.
    var perDay by remember { mutableStateOf(10) }
    var overall by remember { mutableStateOf(total) }
    var perSession by remember { mutableStateOf(1) }
    var shuffle by remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Ink2)
                .padding(end = 24.dp, start = 24.dp, top = 24.dp, bottom = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                "Watch videos",
                fontFamily = FontFamily.SansSerif,
                fontSize = 20.sp,
                color = Ivory,
            )
            Text(
                "${lib.name}  ·  $total videos",
                fontFamily = FontFamily.SansSerif,
                fontSize = 13.sp,
                color = Silver,
            )
            Spacer(Modifier.height(20.dp))

            // Stepper rows for the plan numbers, in steps of 1 and 5.
            NumberRow("Videos per day", perDay) { perDay = it }
            // NumberRow first floors the value at 1, then this caps it at total. With total 12 and
            // value 10, +5 gives 15, which is cut to 12. With total 0, every press ends at 0,
            // since 1 is then capped to 0.
            NumberRow("Total videos", overall) { overall = it.coerceAtMost(total) }
            // Per day and per pass have no upper cap; their only limit is NumberRow's floor of 1.
            NumberRow("Per daily pass", perSession) { perSession = it }

            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Ink)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Checkbox(shuffle, { shuffle = it },
                    colors = CheckboxDefaults.colors(checkedColor = Ivory, checkmarkColor = Ink))
                Spacer(Modifier.width(10.dp))
                Text("Shuffle", fontSize = 15.sp, color = Ivory, modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onDismiss) { Text("Cancel") }
                Spacer(Modifier.width(8.dp))
                // Sends the values in the order day, overall, perSession, shuffle. Nothing here
                // closes the dialog after Create.
                Button(onClick = { onConfirm(perDay, overall, perSession, shuffle) }) { Text("Create") }
            }
        }
    }
}

/**
 * Stateless stepper that holds no value of its own: it reports the proposed new number through
 * onValue, and the caller decides whether to store it. Decrements stop at 1, so from 3, pressing
 * −5 yields 1 rather than −2. Increments have no upper bound here.
 */
@Composable
private fun NumberRow(label: String, value: Int, onValue: (Int) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Ink)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = 15.sp, color = Ivory, modifier = Modifier.weight(1f))
        TextButton(onClick = { onValue((value - 5).coerceAtLeast(1)) }) { Text("−5") }
        TextButton(onClick = { onValue((value - 1).coerceAtLeast(1)) }) { Text("−1") }
        Text("$value", fontSize = 20.sp, color = Ivory, modifier = Modifier.width(60.dp),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        TextButton(onClick = { onValue(value + 1) }) { Text("+1") }
        TextButton(onClick = { onValue(value + 5) }) { Text("+5") }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Reusable
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun RCard(
    client: RemoteClient?, video: RVideo, fileName: String,
    canPlay: Boolean, dimmed: Boolean,
    thumbs: Map<*, *>,
    modifier: Modifier, score: Float?,
    onPlay: () -> Unit, onDetail: () -> Unit,
) {
    Box(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Ink2)
            .alpha(if (dimmed) 0.45f else 1f),
    ) {
        // Counts thumbnail requests for this fileName; because remember is keyed on fileName, a
        // different file starts again at 0.
        var req by remember(fileName) { mutableStateOf(0) }
        // req is passed in so that each increment gives thumbnail a new input.
        val img by thumbnail(client, video, fileName, req)
        // Keyed on img, so it runs again only when img changes. When it runs with img still null,
        // a client present and req below 2, it waits 3.5 seconds and then raises req. If img
        // changes during the wait, the coroutine is cancelled before req is raised.
        LaunchedEffect(img) {
            if (img == null && client != null && req < 2) {
                kotlinx.coroutines.delay(3500); req += 1
            }
        }
        if (img != null) {
            // Delegated properties cannot be smart-cast, so !! is needed even after the null
            // check. FillBounds stretches the image to the card's shape.
            Image(img!!, null,
                contentScale = androidx.compose.ui.layout.ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize())
        } else {
            // placeholder — only tappable to request for real videos
            Box(Modifier.fillMaxSize().let {
                // Special entries show "Next →" and cannot be tapped. Tapping a real video's
                // placeholder raises req without the limit of 2, which applies only to the timed
                // retry.
                if (client != null && video !is RVideo.Special) it.clickable {
                    req++ // tap re-requests if placeholder stays
                } else it
            }, contentAlignment = Alignment.Center) {
                if (video is RVideo.Special) Text("Next →", fontSize = 18.sp, color = Silver)
                else Text("…", fontSize = 18.sp, color = Silver)
            }
        }
        // The name strip is placed along the bottom edge, over the image, and long names are cut
        // to one line with an ellipsis.
        Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter)
            .background(Ink.copy(alpha = 0.85f)).padding(4.dp)) {
            Text(video.displayName, fontSize = 11.sp, color = Ivory, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        if (score != null) {
            Box(Modifier.align(Alignment.TopEnd)
                .background(Ink.copy(alpha = 0.8f), shape = MaterialTheme.shapes.extraSmall)
                .padding(horizontal = 4.dp, vertical = 2.dp)) {
                // The score is printed with two decimals, so 0.876 shows as "0.88". String.format
                // follows the default locale, so the separator may be a comma.
                Text(String.format("%.2f", score), fontSize = 10.sp, color = Silver)
            }
        }
        // Drawn last, this layer sits above everything else and receives taps anywhere on the card
        // first, including over the placeholder. A null indication means no ripple is shown.
        if (canPlay) {
            // Full-cover clickable layer with a centered play icon at half the card's shorter side.
            androidx.compose.foundation.layout.BoxWithConstraints(
                Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onPlay)
            ) {
                // The icon is half the card's shorter side: on a card 160 by 90 dp, it is 45 dp.
                val size = with(androidx.compose.ui.platform.LocalDensity.current) {
                    minOf(maxWidth, maxHeight) * 0.5f
                }
                Image(
                    androidx.compose.ui.res.painterResource(app.belnevex.vault.R.drawable.play_icon),
                    null,
                    modifier = Modifier.size(size).align(Alignment.Center),
                )
            }
        }
    }
}
