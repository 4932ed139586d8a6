/*
 * Checks the two fallbacks a receiver applies after playback errors. ReceiverAudioFallback agrees
 * at most once per reset to drop audio, and only when audio failed and video exists.
 * ReceiverDecoderFallback wraps a decoder list and hides a failed decoder while another remains.
 * Errors are built with ExoPlaybackException.createForRenderer, so the failing format's MIME type,
 * the error code and the cause reach both fallbacks.
 */
package app.belnevex.vault.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiverFallbackTest {

    /**
     * Builds an H.264 video decoder entry in which only the name differs, so the tests can tell
     * decoders apart by name.
     */
    private fun codec(name: String) =
        MediaCodecInfo.newInstance(name, MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H264, null, true, false, false, false, false)

    /**
     * Wraps cause in a renderer error whose format carries mime and whose error code is code. The
     * decoder test passes a MediaCodecDecoderException that names the failed decoder as the cause.
     */
    private fun rendererError(code: Int, mime: String, cause: Throwable = RuntimeException()) =
        ExoPlaybackException.createForRenderer(
            cause, "renderer", 0, Format.Builder().setSampleMimeType(mime).build(), C.FORMAT_HANDLED, false, code,
        )

    @Test
    fun audioIsDroppedOnceAndOnlyWhenVideoCanPlay() {
        val fallback = ReceiverAudioFallback()
        val audioInit = PlaybackException("audio", null, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED)
        // With hasVideo false the audio failure is refused.
        assertEquals(false, fallback.request(audioInit, hasVideo = false))
        // A decoder failure counts as an audio failure only for an audio format.
        assertEquals(false, fallback.request(rendererError(PlaybackException.ERROR_CODE_DECODING_FAILED, MimeTypes.VIDEO_H264), true))
        assertEquals(true, fallback.request(rendererError(PlaybackException.ERROR_CODE_DECODING_FAILED, MimeTypes.AUDIO_AAC), true))
        // A second audio failure is refused after the first was granted, and after reset() the
        // next one is granted again.
        assertEquals(false, fallback.request(audioInit, true))
        fallback.reset()
        assertEquals(true, fallback.request(audioInit, true))
    }

    @Test
    fun failedDecoderIsSkippedOnceWhileAnotherRemains() {
        val a = codec("c.a"); val b = codec("c.b")
        var listed = listOf(a, b)
        // The lambda stands in for the underlying selector and returns listed whatever MIME type
        // and flags it gets. Reassigning listed changes what later calls see.
        val selector = ReceiverDecoderFallback { _, _, _ -> listed }
        val failure = rendererError(PlaybackException.ERROR_CODE_DECODING_FAILED, MimeTypes.VIDEO_H264, MediaCodecDecoderException(RuntimeException(), a))
        // The failure names decoder a through its MediaCodecDecoderException, so the next query
        // with requiresSecureDecoder false lists only b.
        assertEquals(true, selector.request(failure))
        assertEquals(listOf(b), selector.getDecoderInfos(MimeTypes.VIDEO_H264, false, false))
        // The following query, with requiresSecureDecoder true, lists a again.
        assertEquals(listOf(a, b), selector.getDecoderInfos(MimeTypes.VIDEO_H264, true, false))
        // After onReady the full list is back, and the same failure is no longer granted a
        // fallback until reset().
        selector.onReady()
        assertEquals(listOf(a, b), selector.getDecoderInfos(MimeTypes.VIDEO_H264, false, false))
        assertEquals(false, selector.request(failure))
        selector.reset()
        // With a single decoder there is nothing to fall back to.
        listed = listOf(a)
        // With only a listed, request returns false even right after reset.
        assertEquals(false, selector.request(failure))
    }
}
