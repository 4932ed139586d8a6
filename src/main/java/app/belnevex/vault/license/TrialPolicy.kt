/*
 * Tracks a 30-day trial against a time mark that only moves forward: begin sets the start, each
 * observe folds a wall and elapsed reading into the high-water mark, and the day counts read that
 * mark. Clock is immutable, so callers must keep each returned copy for the next observe.
 */
package app.belnevex.vault.license

object TrialPolicy {
    const val DAY_MS = 86_400_000L
    const val TRIAL_DAYS = 30
    const val TRIAL_MS = TRIAL_DAYS * DAY_MS
    const val MAX_FORWARD_JUMP_MS = 2 * DAY_MS

    data class Clock(
        val start: Long,
        val highWater: Long,
        val lastWall: Long,
        val lastElapsed: Long,
    )

    fun begin(wallNow: Long, elapsedNow: Long): Clock =
        Clock(start = wallNow, highWater = wallNow, lastWall = wallNow, lastElapsed = elapsedNow)

    fun observe(c: Clock, wallNow: Long, elapsedNow: Long, bootChanged: Boolean = false): Clock {
        /**
         * After a boot change or an elapsed reading that went backwards, the elapsed difference
         * can't be trusted, so only the wall time may raise the mark.
         */
        if (bootChanged || elapsedNow < c.lastElapsed) {
            val hw = maxOf(c.highWater, wallNow)
            return c.copy(highWater = hw, lastWall = hw, lastElapsed = elapsedNow)
        }
        val expectedWall = maxOf(c.highWater, c.lastWall) + (elapsedNow - c.lastElapsed)
        val monotonic = maxOf(c.highWater, expectedWall)
        /**
         * A wall reading more than two days past the expected time is ignored. For example, with
         * 10 days expected and a wall reading of 13 days, the mark stays at 10.
         */
        val hw = if (wallNow > monotonic + MAX_FORWARD_JUMP_MS) monotonic else maxOf(wallNow, monotonic)
        return c.copy(highWater = hw, lastWall = hw, lastElapsed = elapsedNow)
    }

    fun usedMs(c: Clock): Long = (c.highWater - c.start).coerceAtLeast(0)

    fun daysLeft(c: Clock): Int {
        val remaining = TRIAL_MS - usedMs(c)
        if (remaining <= 0) return 0
        // Any started day counts as a full day left.
        return ((remaining + DAY_MS - 1) / DAY_MS).toInt()
    }

    fun expired(c: Clock): Boolean = daysLeft(c) <= 0

    val WARN_DAYS = setOf(5, 3, 1)

    fun shouldWarn(c: Clock, lastWarnedDaysLeft: Int?): Boolean {
        val d = daysLeft(c)
        return d in WARN_DAYS && lastWarnedDaysLeft != d
    }
}
