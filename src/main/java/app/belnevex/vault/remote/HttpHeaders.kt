/*
 * Collects header lines into a map keyed by trimmed, lower-cased names with trimmed values. A
 * repeated name keeps its last value. A null line before the terminating empty line raises
 * EOFException.
 */
package app.belnevex.vault.remote

import java.io.EOFException
import java.io.IOException
import java.util.Locale

// Читает заголовки до пустой строки с общими лимитами; строка без
// отделителя `:` отбрасывается.
internal object HttpHeaders {
    private const val MAX_BYTES = 64 * 1024
    private const val MAX_FIELDS = 64

    fun read(readLine: () -> String?): Map<String, String> {
        val headers = HashMap<String, String>()
        var bytes = 0
        var fields = 0
        while (true) {
            val line = readLine() ?: throw EOFException("Неполные HTTP-заголовки")
            if (line.isEmpty()) break
            fields += 1
            // Counts characters plus 2 for a CRLF terminator per line.
            bytes += line.length + 2
            // The limits are checked before parsing, so lines without a colon still count toward
            // them.
            if (fields > MAX_FIELDS || bytes > MAX_BYTES) {
                throw IOException("Слишком большие HTTP-заголовки")
            }
            val colon = line.indexOf(':')
            // Requiring colon > 0 also drops lines that start with ':', which would have an empty
            // name.
            if (colon > 0) {
                headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] =
                    line.substring(colon + 1).trim()
            }
        }
        return headers
    }
}
