package app.belnevex.vault.web

import java.net.URI

/**
 * Чистые правила обнаружения медиа.
 *
 * Клипы вида "seg-3.mp4" (сегменты) отсекаются по имени — файл из таких
 * сегментов всё равно бесполезен.
 */
object MediaRules {

    /**
     * classify returns one of these three or null, and null means the URL is not media.
     */
    enum class Kind { HLS, FILE, DASH }

    /** Не https, кривой URL или заблокированный хост → null. */
    fun classify(url: String, range: String? = null): Kind? {
        // The case-insensitive scheme check runs before parsing, so plain http and other schemes
        // never reach URI.
        if (!url.startsWith("https://", ignoreCase = true)) return null
        // URI throws on malformed input, and any such exception means the URL is not media.
        val uri = try { URI(url) } catch (e: Exception) { return null }
        // A URI without a host has a null host, which counts as blocked.
        if (isBlockedHost(uri.host)) return null

        val path = (uri.rawPath ?: "").lowercase()
        val query = (uri.rawQuery ?: "").lowercase()
        val file = path.substringAfterLast('/')
        // HLS is checked before the extension lists, so ".m3u8" anywhere in the path wins. Query
        // markers such as "type=hls" also count.
        if (path.endsWith(".m3u8") || path.contains(".m3u8") ||
            query.contains(Regex("(^|[&=])(m3u8|hls)($|&)")) ||
            query.contains("mpegurl")
        ) return Kind.HLS
        if (path.endsWith(".mpd")) return Kind.DASH

        // Extensions such as ".ts" or ".m4s" rule a URL out before the file check.
        if (NOT_MEDIA_EXT.any { path.endsWith(it) }) return null
        if (FILE_EXT.any { path.endsWith(it) }) {
            // Segment-like names are dropped: "seg-3.mp4" and "123.mp4" give null, while
            // "movie.mp4" gives FILE.
            return if (SEGMENT_NAME.containsMatchIn(file)) null else Kind.FILE
        }

        // URL без расширения считается файлом, если запрошен диапазон,
        // начинающийся с нуля.
        val normalizedRange = range?.trim()?.lowercase()
        // "bytes=0-" and "bytes=0-1023" qualify, but "bytes=500-" does not, and neither does a
        // last path segment containing a dot.
        if (normalizedRange != null &&
            normalizedRange.matches(Regex("^bytes=0-\\d*$")) &&
            !file.contains('.')
        ) return Kind.FILE
        return null
    }

    fun isBlockedHost(host: String?): Boolean {
        if (host == null) return true
        val h = host.lowercase()
        // The match uses a dot before the suffix, so "m.youtube.com" is blocked but
        // "notyoutube.com" is not.
        return BLOCKED.any { h == it || h.endsWith(".$it") }
    }

    /**
     * Один канал видео → один кандидат: origin (в нижнем регистре) + path
     * без query/fragment. Ввод без схемы возвращается без query/fragment
     * как есть.
     */
    fun key(url: String): String {
        val noFrag = url.substringBefore('#')
        val noQuery = noFrag.substringBefore('?')
        val schemeEnd = noQuery.indexOf("://")
        if (schemeEnd < 0) return noQuery
        val pathStart = noQuery.indexOf('/', schemeEnd + 3).let { if (it < 0) noQuery.length else it }
        val origin = noQuery.substring(0, pathStart).lowercase()
        return origin + noQuery.substring(pathStart)
    }

    /**
     * Кандидат с тем же ключом заменяется новым. Сверх лимита первым
     * выбрасывается FILE, а если его нет — самый старый кандидат.
     */
    fun <T> merge(
        list: List<T>,
        item: T,
        urlOf: (T) -> String,
        kindOf: (T) -> Kind?,
        max: Int = MAX_CANDIDATES,
    ): List<T> {
        val k = key(urlOf(item))
        // Dropping same-key entries first keeps keys unique and moves the replacement to the end.
        val next = ArrayList(list.filter { key(urlOf(it)) != k })
        next.add(item)
        // If a 41st item arrives with max 40, the first FILE is removed. If there is no FILE,
        // index 0, the oldest entry, is removed.
        while (next.size > max) {
            val victim = next.indexOfFirst { kindOf(it) == Kind.FILE }
            next.removeAt(if (victim >= 0) victim else 0)
        }
        return next
    }

    private val BLOCKED = listOf(
        "youtube.com", "youtu.be", "googlevideo.com", "youtube-nocookie.com",
        "netflix.com", "nflxvideo.net", "disneyplus.com", "hulu.com",
        "primevideo.com", "amazonaws.com.drm", "hbomax.com", "max.com",
        "spotify.com", "tiktok.com", "instagram.com", "facebook.com", "fbcdn.net",
        "ivi.ru", "ivi.tv", "kinopoisk.ru", "okko.tv", "more.tv", "start.ru",
        "premier.one", "wink.ru", "kion.ru", "amediateka.ru", "smotreshka.tv",
        "megogo.ru", "viju.ru",
    )

    private val FILE_EXT = listOf(".mp4", ".webm", ".mkv", ".mov", ".m4v")
    private val NOT_MEDIA_EXT = listOf(
        ".ts", ".m4s", ".aac", ".m4a", ".mp3", ".vtt", ".srt", ".key", ".js", ".css",
        ".json", ".html", ".htm", ".jpg", ".jpeg", ".png", ".gif", ".webp", ".avif",
        ".svg", ".ico", ".woff", ".woff2", ".ttf",
    )
    private val SEGMENT_NAME = Regex("(^|[-_./])(seg|segment|frag|fragment|chunk|part|init)[-_]?\\d*(\\.|$)|^\\d{1,6}\\.(mp4|m4v)$")

    const val MAX_CANDIDATES = 40
}
