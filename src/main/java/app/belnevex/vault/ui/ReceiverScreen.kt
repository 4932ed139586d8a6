/*
 * Turns a sender's JSON library snapshot into an RLib and drives the receiver through three stages
 * held in one state value: Find picks a host and port, Code produces a client, and Lib browses
 * with that client and the sender's name.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

// At most four thumbnail requests run at the same time.
internal val thumbnailRequests = Semaphore(4)

/**
 * Throws JSONException when "videos" or "folders" is missing or an entry lacks a required key;
 * everything else falls back to opt defaults.
 */
internal fun parseLib(j: JSONObject): RLib {
    val videos = j.getJSONArray("videos").let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A video without a "tags" array gets an empty tag list rather than null.
            val tg = o.optJSONArray("tags")
            RVideo(
                id = o.getString("id"),
                title = o.getString("title"),
                dur = o.optLong("dur"),
                size = o.optLong("size"),
                fav = o.optBoolean("fav"),
                folder = if (o.isNull("folder")) null else o.optLong("folder"),
                thumb = o.optBoolean("thumb"),
                added = o.optLong("added"),
                ext = o.optString("ext"),
                pos = o.optLong("pos"),
                last = o.optLong("last"),
                tags = tg?.let { t -> (0 until t.length()).map { i -> t.getString(i) } }.orEmpty()
            )
        }
    }
    // Each folder becomes an id-to-name pair in array order.
    val folders = j.getJSONArray("folders").let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            o.getLong("id") to o.getString("name")
        }
    }
    // A missing "view" object becomes an empty one, so every view setting takes its default:
    // thumbs, smartAuto and bestAuto true, smartSec 15, smartCount 2, smartSource 0, other flags
    // false.
    val view = j.optJSONObject("view") ?: JSONObject()
    return RLib(
        videos = videos, folders = folders,
        thumbsVisible = view.optBoolean("thumbs", true),
        blurControl = view.optBoolean("blurControl"),
        blurEnabled = view.optBoolean("blur"),
        countLabels = view.optBoolean("numbers"),
        smartSec = view.optInt("smartSec", 15),
        smartCount = view.optInt("smartCount", 2),
        smartSource = view.optInt("smartSource", 0),
        smartAutoEnabled = view.optBoolean("smartAuto", true),
        bestAutoEnabled = view.optBoolean("bestAuto", true)
    )
}

// Switches between finding a sender, entering its code and browsing its library.
@Composable
fun ReceiverScreen(
    activity: FragmentActivity,
    app: App,
    enabled: Boolean,
    onExit: () -> Unit,
    onBack: (() -> Unit)?
) {
    // Held with remember, not rememberSaveable, so a recreated composition starts again at Find.
    var stage by remember { mutableStateOf<RStage>(RStage.Find) }
    // Binding to s lets the branches read the Code and Lib fields through a smart cast.
    when (val s = stage) {
        RStage.Find -> FindStage(app, enabled, onExit, onBack, onPick = { name, host, port ->
            stage = RStage.Code(name, host, port)
        })

        is RStage.Code -> CodeStage(s, onBack = { stage = RStage.Find }, onClient = { c ->
            stage = RStage.Lib(c, s.name)
        })

        is RStage.Lib -> {
            // Back from the library goes to Find, not Code, so reconnecting needs a new code.
            ScopeStage(activity, app, s.client, s.name, onBack = { stage = RStage.Find })
        }
    }
}
