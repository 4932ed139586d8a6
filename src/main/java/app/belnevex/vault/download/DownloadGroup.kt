/*
 * Lists five download groups, each with the title shown for it.
 */
package app.belnevex.vault.download

enum class DownloadGroup(val title: String) {
    ACTIVE("Загружаются"), WAITING("Ожидают"), PAUSED("На паузе"),
    FAILED("Ошибки"), COMPLETED("Завершённые"),
}
