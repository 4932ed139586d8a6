/*
 * Outcomes of verify: the real PIN, the duress PIN, a lock deadline, or the free attempts left.
 */
package app.belnevex.vault.security

sealed class PinResult {
    object Ok : PinResult()
    object Fake : PinResult()
    data class Locked(val untilMs: Long) : PinResult()
    data class Wrong(val attemptsLeft: Int) : PinResult()
}
