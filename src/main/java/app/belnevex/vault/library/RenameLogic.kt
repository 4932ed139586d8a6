package app.belnevex.vault.library

/**
 * Чистая логика rename-master'а: принимает список элементов + параметры, возвращает
 * пары (id, новый заголовок). Без side-effect'ов.
 *
 * Слоты нумерации (пустые части пропускаются):
 *  - NUMBERS: «{prefix} {NN}» (или просто «{NN}» если prefix пусто);
 *  - PREFIX_TITLE: «{prefix} {original title}»  — prefix общий для всех;
 *  - TITLE_NUMBER: «{prefix} {original title} {NN}».
 *
 * digits — фиксированная ширина номера (1..6, «001», «042», «1234» — без обрезки).
 * Нумерация начинается с start (не меньше 0).
 */
object RenameLogic {

    enum class Scheme { NUMBERS, PREFIX_TITLE, TITLE_NUMBER }
    enum class Order { SELECTED, ALPHA, DATE_ADDED }

    data class Params(
        val scheme: Scheme = Scheme.NUMBERS,
        val order: Order = Order.ALPHA,
        val prefix: String = "",
        val start: Int = 1,
        val digits: Int = 3,
    )

    data class Item(val id: String, val title: String, val addedAt: Long)

    /** @return список пар ID → новый заголовок в порядке, заданном p.order. */
    fun apply(items: List<Item>, p: Params): List<Pair<String, String>> {
        val ordered = when (p.order) {
            Order.SELECTED -> items
            // The sort is stable, so titles that are equal ignoring case keep their input order.
            Order.ALPHA -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            Order.DATE_ADDED -> items.sortedBy { it.addedAt }
        }
        /**
         * A whitespace-only prefix trims to empty and is then skipped.
         */
        val prefix = p.prefix.trim()
        val width = p.digits.coerceIn(1, 6)
        return ordered.mapIndexed { i, item ->
            val number = (p.start.coerceAtLeast(0) + i).toString().padStart(width, '0')
            val newTitle = when (p.scheme) {
                Scheme.NUMBERS -> listOf(prefix, number)
                Scheme.PREFIX_TITLE -> listOf(prefix, item.title)
                Scheme.TITLE_NUMBER -> listOf(prefix, item.title, number)
            }.filter { it.isNotEmpty() }.joinToString(" ")
            item.id to newTitle
        }
    }
}
