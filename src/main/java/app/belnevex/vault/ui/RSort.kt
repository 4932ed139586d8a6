package app.belnevex.vault.ui

/** Как сортировать список чужой медиатеки. */
internal enum class RSort(val label: String) {
    /**
     * label holds the display text for each sort order.
     */
    ADDED("Дата добавления"),
    DUR("Длительность"),
    SIZE("Размер"),
    TITLE("Название"),
    LAST("Последний просмотр"),
}
