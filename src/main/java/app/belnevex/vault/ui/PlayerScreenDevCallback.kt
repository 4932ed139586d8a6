/*
 * Watches for newly connected audio devices and stops playback when external audio appears,
 * marking the screen's gate as EXTERNAL.
 */
package app.belnevex.vault.ui

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenDevCallback(
    private val player: ExoPlayer,
    private val audio: AudioManager,
    private val gateState: MutableState<Gate>,
) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
        // Both checks must pass: at least one added device is an output sink, and
        // externalAudioConnected confirms an external route on the audio manager.
        if (added.any { it.isSink } && externalAudioConnected(audio)) {
            player.pause(); gateState.value = Gate.EXTERNAL
        }
    }
}
