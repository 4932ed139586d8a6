/*
 * Applies a volume choice before playback resumes: reduced sets the music stream to 30 percent of
 * its maximum, and every player except the active one is set to volume 0, the active one too when
 * silent is chosen.
 */
package app.belnevex.vault.player

import android.media.AudioManager
import androidx.media3.common.Player

internal enum class PlaybackVolumeChoice { SILENT, REDUCED, CURRENT }

internal fun playbackVolumePercent(audio: AudioManager): Int {
    val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    return if (maximum > 0) {
        (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / maximum
    } else {
        // A maximum of 0 returns 0 instead of dividing by zero.
        0
    }
}

internal fun confirmPlaybackVolume(
    choice: PlaybackVolumeChoice,
    audio: AudioManager,
    players: List<Player>,
    activePlayer: Player,
    setMuted: (Boolean) -> Unit,
    resume: () -> Unit,
) {
    when (choice) {
        PlaybackVolumeChoice.SILENT -> Unit
        PlaybackVolumeChoice.REDUCED -> audio.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100,
            0,
        )
        PlaybackVolumeChoice.CURRENT -> Unit
    }
    val muted = choice == PlaybackVolumeChoice.SILENT
    players.forEach { it.volume = if (!muted && it === activePlayer) 1f else 0f }
    setMuted(muted)
    resume()
}
