package app.belnevex.vault.ui

import androidx.compose.runtime.Composer
import androidx.fragment.app.FragmentActivity
import androidx.media3.datasource.DataSource
import android.net.Uri
import app.belnevex.vault.App
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.library.Segment
import app.belnevex.vault.player.PlaybackBrightness
import app.belnevex.vault.player.PlaybackOrientation
import kotlin.collections.Map

/**
 * Composable content lambda. All inputs are plain values fixed at construction, so different
 * inputs need a new instance.
 */
internal class MomentsAutoPlayerLambda8(
    private val activity: FragmentActivity,
    private val app: App,
    private val controller: LibraryController,
    private val plan: List<Segment>,
    private val title: String,
    private val factory: DataSource.Factory?,
    private val uriFor: (String) -> Uri,
    private val onStats: (String, Long, Map<Int, Long>) -> Unit,
    private val manual: Boolean,
    private val singleMode: Boolean,
    private val muted: Boolean,
    private val brightness: PlaybackBrightness,
    private val orientation: PlaybackOrientation,
    private val onBack: () -> Unit,
    private val startIndex: Int,
    private val loadCount: Int,
    private val segmentCount: Int
) : (Composer?, Int) -> Unit {
    /**
     * composer and changed are passed straight through so Compose can track recomposition for
     * momentsAutoPlayerContent.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) = momentsAutoPlayerContent(
            activity = activity, app = app, controller = controller, plan = plan,
            title = title, factory = factory, uriFor = uriFor, onStats = onStats,
            manual = manual, singleMode = singleMode, muted = muted, brightness = brightness,
            orientation = orientation, onBack = onBack, startIndex = startIndex, loadCount = loadCount,
            segmentCount = segmentCount, composer = composer, changed = changed,
        )
}
