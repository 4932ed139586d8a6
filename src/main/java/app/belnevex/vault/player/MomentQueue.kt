/*
 * Gives the adjacent index for direction -1 or 1, or null outside the list.
 */
package app.belnevex.vault.player

object MomentQueue {

    fun neighbour(index: Int, count: Int, direction: Int): Int? {
        if (index !in 0 until count || (direction != -1 && direction != 1)) return null
        val target = index + direction
        return target.takeIf { it in 0 until count }
    }
}
