package app.belnevex.vault.security

/**
 * Политика длины PIN и задержек после неверных вводов.
 */
object PinPolicy {
    const val MIN_LEN = 4
    const val MAX_LEN = 8
    const val FREE_ATTEMPTS = 5

    /** Задержка после N-го подряд неверного ввода (N ≥ FREE_ATTEMPTS). */
    private val DELAYS_MS = longArrayOf(
        30_000, 60_000, 120_000, 300_000, 900_000, 3_600_000,
    )

    val MAX_DELAY_MS = DELAYS_MS.last()

    fun isValid(pin: String): Boolean =
        pin.length in MIN_LEN..MAX_LEN && pin.all { it in '0'..'9' }

    fun lockDelayMs(totalFails: Int): Long {
        // The 5th miss uses index 0, and counts beyond the table stay at its last entry.
        if (totalFails < FREE_ATTEMPTS) return 0
        return DELAYS_MS[minOf(totalFails - FREE_ATTEMPTS, DELAYS_MS.size - 1)]
    }
}
