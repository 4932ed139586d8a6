/*
 * Each case names one screen; data-class cases carry what it needs, such as the video and queue to
 * play or a segment plan with its position.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.Segment

internal sealed interface Screen {
    object Library : Screen
    data class Play(val video: VideoEntity, val queue: List<VideoEntity> = emptyList(), val fromStats: Boolean = false) : Screen
    object Browser : Screen
    object Trash : Screen
    object Receiver : Screen
    object Remote : Screen
    object Stats : Screen
    data class Photos(val photos: List<VideoEntity>, val startId: String) : Screen
    object Settings : Screen
    data class Best(val plan: List<Segment>, val index: Int, val auto: Boolean = true) : Screen
}
