/*
 * Parses HLS m3u8 text into either a master result holding the variant list or a single
 * media-playlist result. parse trims every line, drops blank ones and requires the #EXTM3U header.
 * It then routes the lines to parseMaster or parseMedia depending on whether any #EXT-X-STREAM-INF
 * line is present. Both paths turn relative links into absolute ones through resolve, and links
 * that fail to resolve are silently skipped. The object keeps no state; the shared attribute regex
 * is only read.
 */
package app.belnevex.vault.download

import java.net.URI

/**
 * Разбор m3u8. Минимальный парсер под наш сценарий:
 * - MASTER → список вариантов с качеством/битрейтом/ссылкой;
 * - MEDIA → список сегментов, ссылка на init-карту (fMP4), флаги шифрования/прямого эфира.
 *
 * Относительные ссылки разрешаются относительно URL плейлиста.
 * Ключ AES-128 и байт-диапазоны (EXT-X-BYTERANGE) здесь не разбираются — только отмечаются флагами.
 */
object HlsParser {

    sealed interface Parsed {
        class Master(val variants: List<Variant>) : Parsed
        class Single(val media: Media) : Parsed
    }

    data class Variant(
        val url: String,
        val bandwidth: Long,
        val width: Int,
        val height: Int,
        val separateAudio: Boolean,
    ) {
        /**
         * For example, height 1080 and bandwidth 5_000_000 give "1080p · 5.0 Мбит/с";
         * String.format uses the default locale, so the decimal separator may be a comma.
         */
        val label: String get() {
            val r = if (height > 0) "${height}p" else "качество ?"
            val b = if (bandwidth > 0) " · ${"%.1f".format(bandwidth / 1_000_000.0)} Мбит/с" else ""
            return r + b
        }
    }

    class Media(
        val segments: List<String>,
        val initUrl: String?,
        val encrypted: Boolean,
        val live: Boolean,
        val durationSec: Double = 0.0,
        /** EXT-X-BYTERANGE (CMAF с несколькими объектами в одном файле). */
        val byteRanges: Boolean = false,
    )

    /**
     * An unquoted value stops at the next comma, while a quoted value may contain commas, so
     * BANDWIDTH=800000,CODECS="a,b" yields exactly two pairs.
     */
    private val ATTR = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

    /**
     * Only the text after the first colon is scanned, and surrounding quotes are removed; if a key
     * repeats, associate keeps the last value.
     */
    private fun attrs(line: String): Map<String, String> =
        ATTR.findAll(line.substringAfter(':'))
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    fun resolve(base: String, ref: String): String? = try {
        URI(base).resolve(ref.trim()).toString()
    } catch (_: Exception) {
        null
    }

    fun parse(text: String, baseUrl: String): Parsed {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // Empty text also fails here, since firstOrNull is null; require throws
        // IllegalArgumentException.
        require(lines.firstOrNull()?.startsWith("#EXTM3U") == true) { "это не плейлист HLS" }
        // A single STREAM-INF line anywhere makes the whole text a master playlist, and any
        // segment lines in it are ignored.
        return if (lines.any { it.startsWith("#EXT-X-STREAM-INF") })
            Parsed.Master(parseMaster(lines, baseUrl))
        else
            Parsed.Single(parseMedia(lines, baseUrl))
    }

    /**
     * Sort key example: 720p at 3 Mbit/s gives 720_003_000_000, which beats a variant with no
     * height at 5 Mbit/s (key 5_000_000), so variants without a known height always end up below
     * those with one.
     */
    private fun parseMaster(lines: List<String>, base: String): List<Variant> {
        // Группы, где хотя бы один элемент — отдельная аудио-дорожка с URI (demuxed HLS).
        val separateAudioGroups = lines.filter { it.startsWith("#EXT-X-MEDIA") }
            .map { attrs(it) }
            .filter { it["TYPE"] == "AUDIO" && !it["URI"].isNullOrEmpty() }
            .mapNotNull { it["GROUP-ID"] }
            .toSet()

        val out = mutableListOf<Variant>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val a = attrs(line)
                // следующая непустая строка, не тег, — ссылка варианта
                var j = i + 1
                // If only tags follow until the end, getOrNull yields null and the variant is
                // dropped; setting i = j plus the i++ below skips the consumed URL line.
                while (j < lines.size && lines[j].startsWith("#")) j++
                val url = lines.getOrNull(j)?.let { resolve(base, it) }
                i = j
                if (url != null) {
                    val res = a["RESOLUTION"]?.split("x")
                    // separateAudio is true only when the variant's AUDIO group id names an
                    // EXT-X-MEDIA audio entry that has a non-empty URI.
                    out += Variant(
                        url = url,
                        bandwidth = a["BANDWIDTH"]?.toLongOrNull() ?: 0L,
                        width = res?.getOrNull(0)?.toIntOrNull() ?: 0,
                        height = res?.getOrNull(1)?.toIntOrNull() ?: 0,
                        separateAudio = a["AUDIO"] != null && a["AUDIO"] in separateAudioGroups,
                    )
                }
            }
            i++
        }
        // сортировка: сначала высшее качество (по высоте, потом по битрейту)
        return out.sortedByDescending { if (it.height > 0) it.height * 1_000_000_000L + it.bandwidth else it.bandwidth }
    }

    /**
     * Public entry for text already known to be a media playlist; it cleans lines like parse but
     * does not check the #EXTM3U header.
     */
    fun parseMedia(text: String, baseUrl: String): Media =
        parseMedia(text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList(), baseUrl)

    /**
     * Single pass; a playlist without #EXT-X-ENDLIST is reported as live.
     */
    private fun parseMedia(lines: List<String>, base: String): Media {
        val segments = mutableListOf<String>()
        var init: String? = null
        var encrypted = false
        var vod = false
        var durationSec = 0.0
        var byteRanges = false
        for (line in lines) {
            when {
                line.startsWith("#EXTINF:") ->
                    durationSec += line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-KEY") -> {            // ТОЛЬКО строка ключа сегментов;
                    val m = attrs(line)["METHOD"]              // #EXT-X-SESSION-KEY — для мастер-плейлиста,
                    // Once any key line sets this flag, a later METHOD=NONE does not clear it.
                    if (m != null && m != "NONE") encrypted = true  // не для сегментов
                }
                line.startsWith("#EXT-X-SESSION-KEY") -> Unit
                line.startsWith("#EXT-X-BYTERANGE:") -> byteRanges = true // один непустой диапазон достаточен
                line.startsWith("#EXT-X-MAP") -> {
                    val a = attrs(line)
                    if (a.containsKey("BYTERANGE")) byteRanges = true
                    // If several MAP lines appear, the last resolvable URI wins.
                    a["URI"]?.let { init = resolve(base, it) }
                }
                line.startsWith("#EXT-X-ENDLIST") -> vod = true
                // Every non-tag line is a segment URI, kept in playlist order.
                !line.startsWith("#") -> resolve(base, line)?.let { segments += it }
            }
        }
        return Media(segments, init, encrypted, live = !vod, durationSec = durationSec, byteRanges = byteRanges)
    }
}
