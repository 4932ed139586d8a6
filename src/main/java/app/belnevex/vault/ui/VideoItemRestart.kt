package app.belnevex.vault.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.belnevex.vault.remote.RemoteClient

/** Recomposes a single video item with the values it was first composed with. */
class VideoItemRestart(
    val client: RemoteClient,
    val video: RVideo,
    val text: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val map: Map<*, *>,
    val modifier: Modifier,
    val floatValue: Float?,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val changed: Int,
) : (Composer, Int) -> Unit {

    /**
     * Joins the captured arguments and their changed bitmask with the composer and flags from the
     * runtime, so the item recomposes with its original values.
     */
    override fun invoke(composer: Composer, flags: Int) {
        videoItemRestart(client, video, text, firstFlag, secondFlag, map, modifier, floatValue, firstAction,
            secondAction, changed, composer, flags)
    }
}
