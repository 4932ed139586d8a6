/*
 * Wraps a MediaCodecSelector so that, after a decoding failure, one non-secure decoder can be
 * hidden and a retry of the same format gets another decoder. request finds the
 * MediaCodecDecoderException in the error's cause chain. It checks that the delegate lists the
 * failed decoder and at least one other, then records the mime/name pair and sets attempted.
 * getDecoderInfos filters that name out while the pair is set. onReady clears the pair but keeps
 * attempted, so only reset allows another attempt. The pair and the flag change together under
 * lock.
 */
package app.belnevex.vault.player

import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * MediaCodecSelector, который после сбоя декодирования один раз исключает упавший
 * несекьюрный декодер, чтобы тот же формат был переигран другим декодером.
 * Исключение снимается в [onReady], попытка снова разрешается после [reset].
 */
class ReceiverDecoderFallback(
    private val delegate: MediaCodecSelector = MediaCodecSelector.DEFAULT,
) : MediaCodecSelector {

    /**
     * Volatile because request reads it without the lock as a fast exit; writes happen only under
     * lock.
     */
    @Volatile
    var attempted: Boolean = false
        private set

    /**
     * Mime type and decoder name to hide; null means lists pass through unchanged.
     */
    private var excluded: Pair<String, String>? = null
    private val lock = Any()

    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val all = delegate.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        // Secure and tunneling lists are never filtered, matching request, which records only
        // non-secure decoders.
        if (requiresSecureDecoder || requiresTunnelingDecoder) return all
        val (mime, name) = synchronized(lock) { excluded } ?: return all
        // Case-insensitive, so a pair recorded for "video/AVC" also filters "video/avc" requests.
        if (!mime.equals(mimeType, ignoreCase = true)) return all
        return all.filter { it.name != name }
    }

    /**
     * Возвращает true один раз до [reset], если упавший декодер можно исключить
     * и для того же формата есть другой декодер.
     */
    fun request(error: PlaybackException): Boolean {
        if (attempted || error.errorCode != PlaybackException.ERROR_CODE_DECODING_FAILED) return false
        val playback = error as? ExoPlaybackException ?: return false
        if (playback.type != ExoPlaybackException.TYPE_RENDERER) return false
        val format = playback.rendererFormat ?: return false
        if (format.drmInitData != null) return false
        val mime = format.sampleMimeType ?: return false

        // Walks at most 12 causes, which also stops on a cause chain that loops back on itself.
        val decoderError = generateSequence<Throwable>(error.cause) { it.cause }
            .take(12)
            .filterIsInstance<MediaCodecDecoderException>()
            .firstOrNull() ?: return false
        val failed = decoderError.codecInfo ?: return false
        if (failed.secure || !failed.mimeType.equals(mime, ignoreCase = true)) return false

        val candidates = try {
            delegate.getDecoderInfos(failed.mimeType, false, false)
        } catch (_: Exception) {
            return false
        }
        // If the delegate lists only the failed decoder, excluding it would leave nothing to play
        // with, so no fallback is offered.
        if (candidates.none { it.name == failed.name }) return false
        if (candidates.none { it.name != failed.name }) return false

        synchronized(lock) {
            // Re-checked under the lock so that, of two callers that both passed the unlocked
            // check, only the first records a pair.
            if (attempted) return false
            excluded = failed.mimeType to failed.name
            attempted = true
        }
        return true
    }

    fun onReady() {
        // attempted stays true, so a later failure in the same session gets no second fallback
        // until reset.
        synchronized(lock) { excluded = null }
    }

    fun reset() {
        synchronized(lock) {
            excluded = null
            attempted = false
        }
    }
}
