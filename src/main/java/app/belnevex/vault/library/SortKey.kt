/*
 * Enumerates five sort keys, each carrying a human-readable Russian label.
 */
package app.belnevex.vault.library

enum class SortKey(val label: String) {
    ADDED("Дата добавления"),
    DURATION("Длительность"),
    SIZE("Размер"),
    TITLE("Название"),
    LAST_PLAYED("Последний просмотр"),
}
