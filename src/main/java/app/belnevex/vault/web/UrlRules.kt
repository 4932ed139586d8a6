package app.belnevex.vault.web

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Чистые правила навигации, вынесенные из View.
 */
object UrlRules {

    /**
     * Нормализация адреса из строки поиска. null — пустой ввод или адрес
     * с другой схемой. Всё, что не имеет вида адреса, уходит в поиск
     * Yandex.
     */
    fun normalizeInput(raw: String): String? {
        val v = raw.trim()
        if (v.isEmpty()) return null

        // Только https: http-URL поднимается до https.
        if (v.startsWith("https://", true)) return v
        if (v.startsWith("http://", true)) return "https://" + v.substring(7)

        // This runs after the https and http checks, so other schemes give null instead of a
        // search.
        val looksLikeScheme = v.contains("://") || v.startsWith("file:") ||
            v.startsWith("content:") || v.startsWith("javascript:") ||
            v.startsWith("data:") || v.startsWith("blob:")
        if (looksLikeScheme) return null

        val looksLikeHost = !v.contains(' ') && v.contains('.')
        return if (looksLikeHost) "https://$v"
        else "https://yandex.ru/search/?text=" + URLEncoder.encode(v, "UTF-8")
    }

    /** Разрешены только https и about:blank. */
    fun isAllowedNavigation(url: String): Boolean =
        url.startsWith("https://", true) || url == "about:blank"

    /**
     * Origin документа (https, хост и порт) в нижнем регистре; префикс
     * blob: отбрасывается. Не https → null.
     */
    fun originOf(url: String): String? {
        val u = if (url.startsWith("blob:", true)) url.substring(5) else url
        return ORIGIN.find(u)?.groupValues?.get(1)?.lowercase()
    }

    fun sameOrigin(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        // If a is not https the result is false, so two non-https URLs are never the same origin.
        val oa = originOf(a) ?: return false
        return oa == originOf(b)
    }

    enum class FileKind { VIDEO, ZIP, UNKNOWN }

    /** Тип файла по сигнатуре первых байтов. */
    fun detect(head: ByteArray): FileKind {
        // Length checks come before indexing, so a short head returns UNKNOWN instead of throwing.
        if (head.size >= 4 &&
            head[0].toInt() == 0x50 && head[1].toInt() == 0x4B &&
            head[2].toInt() == 0x03 && head[3].toInt() == 0x04
        ) return FileKind.ZIP
        // Byte.toInt() sign-extends, so values above 0x7F are compared through toByte().toInt().
        if (head.size >= 4 &&
            head[0].toInt() == 0x1A && head[1].toInt() == 0x45 &&
            head[2].toInt() == 0xDF.toByte().toInt() && head[3].toInt() == 0xA3.toByte().toInt()
        ) return FileKind.VIDEO
        if (head.size >= 12) {
            // The box type sits at offsets 4 to 7 and the RIFF form type at 8 to 11.
            val marker = String(head, 4, 4, Charsets.ISO_8859_1)
            if (marker in ISO_BOX) return FileKind.VIDEO
            if (String(head, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
                String(head, 8, 4, Charsets.ISO_8859_1) == "AVI "
            ) return FileKind.VIDEO
        }
        return FileKind.UNKNOWN
    }

    /** Имя файла: Content-Disposition, иначе последний сегмент пути. */
    fun fileName(contentDisposition: String?, url: String): String {
        // filename* wins over filename. If its value fails to decode or is blank, the plain
        // filename is used. "filename*=UTF-8''my%20clip.mp4" gives "my clip.mp4".
        val fromDisposition = contentDisposition?.let {
            FILENAME_STAR.find(it)?.groupValues?.get(1)?.trim()
                ?.let(::percentDecoded)
                ?.takeIf(String::isNotBlank)
                ?: FILENAME.find(it)?.groupValues?.get(1)?.trim()?.takeIf(String::isNotBlank)
        }
        // blob: and data: URLs never supply a name from their path.
        val fromUrl = url.takeIf { !it.startsWith("blob:", true) && !it.startsWith("data:", true) }
            ?.substringBefore('?')?.substringBefore('#')?.trimEnd('/')
            ?.substringAfterLast('/')
            ?.let(::percentDecoded)
        // Forbidden and control characters become "_" and the name is cut to 120 characters. A
        // blank result becomes "video".
        val name = (fromDisposition ?: fromUrl).orEmpty()
            .replace(FORBIDDEN, "_").trim().take(120)
        return name.ifBlank { "video" }
    }

    /** %XX escapes decoded; a plus stays a plus (URLDecoder alone reads it as a form's space). Null if malformed. */
    private fun percentDecoded(s: String): String? = runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrNull()

    private val ORIGIN = Regex("^(https://[^/?#]+)", RegexOption.IGNORE_CASE)
    private val FILENAME_STAR =
        Regex("filename\\*\\s*=\\s*[^']*'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
    private val FILENAME =
        Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
    private val FORBIDDEN = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    private val ISO_BOX = setOf("ftyp", "moov", "mdat", "free", "wide", "skip")
}
