/*
 * Holds how many videos were checked and their problem lines.
 */
package app.belnevex.vault.library

data class IntegrityReport(val checked: Int, val problems: List<String>) {
    val ok: Boolean get() = problems.isEmpty()
}
