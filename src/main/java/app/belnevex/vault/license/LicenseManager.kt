package app.belnevex.vault.license

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Joins the trial clock ([TrialPolicy]), the remembered Premium flag ([PremiumCache]) and the store's
 * evidence ([LicensePolicy]) into the [state] whose access [AccessPolicy] decides. What these rules need
 * across restarts is kept in the "license" preferences: the trial clock, the boot it was last read in,
 * Premium, the last warned day and the ids of purchases made here.
 */
class LicenseManager(private val context: Context, val billing: Billing) {
    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    /** The RuStore build sells Premium, so its paywall is always on. */
    val paywall = true

    private val premium = PremiumCache(
        load = { prefs.getBoolean("premium", false) },
        save = { check(prefs.edit().putBoolean("premium", it).commit()) { "Premium not saved" } },
    )

    private var clock = if (prefs.contains("trial_start")) TrialPolicy.Clock(
        prefs.getLong("trial_start", 0), prefs.getLong("trial_high", 0),
        prefs.getLong("trial_wall", 0), prefs.getLong("trial_elapsed", 0),
    ) else TrialPolicy.begin(System.currentTimeMillis(), SystemClock.elapsedRealtime())

    private val mutableState = MutableStateFlow(current())
    val state: StateFlow<LicenseState> = mutableState

    /** Store reads run one at a time. */
    private val storeLock = Mutex()
    @Volatile private var synced = false

    init { tick() }

    /** Moves the trial clock to now, keeps it and publishes the state. */
    @Synchronized fun tick() {
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        clock = TrialPolicy.observe(
            clock, System.currentTimeMillis(), SystemClock.elapsedRealtime(),
            bootChanged = prefs.getInt("boot", boot) != boot,
        )
        prefs.edit().putLong("trial_start", clock.start).putLong("trial_high", clock.highWater)
            .putLong("trial_wall", clock.lastWall).putLong("trial_elapsed", clock.lastElapsed)
            .putInt("boot", boot).apply()
        premium.retry()
        publish()
    }

    /**
     * The days left when the trial warning for them is due (at 5, 3 and 1 days, each once), else null.
     * Taking it marks it shown, also after a restart.
     */
    @Synchronized fun takeTrialWarning(): Int? {
        if (!paywall || premium.read()) return null
        val last = prefs.getInt("warned_days", 0).takeIf { it > 0 }
        if (!TrialPolicy.shouldWarn(clock, last)) return null
        val days = TrialPolicy.daysLeft(clock)
        prefs.edit().putInt("warned_days", days).apply()
        return days
    }

    /** Checks the store when [force] is set or no check has run since the start. */
    suspend fun syncIfDue(force: Boolean) {
        if (force || !synced) restore()
    }

    /** Buys Premium; a completed purchase grants it at once, and the ids of purchases are kept for later checks. */
    suspend fun buy(activity: Activity): BuyResult {
        val result = billing.buy(activity)
        when (result) {
            is BuyResult.Success -> {
                keepPurchaseId(result.purchase?.purchaseId)
                premium.set(true)
            }
            is BuyResult.Pending -> keepPurchaseId(result.purchaseId)
            else -> {}
        }
        publish()
        return result
    }

    /**
     * Asks the store whether Premium is owned: true owned, false not owned, null unknown. A conclusive
     * answer is applied unless a grant or a later check came first; an unknown one keeps what is known.
     */
    suspend fun restore(): Boolean? {
        val check = premium.beginStoreCheck()
        val decision = coroutineScope {
            val snapshot = SnapshotRead(this@LicenseManager) { billing.snapshot() }(this)
                ?: return@coroutineScope null
            val ids = prefs.getStringSet("purchase_ids", null).orEmpty()
            val details = ids.mapNotNull { SnapshotDetail(this@LicenseManager, it)() }
            LicensePolicy.storeDecision(
                snapshot.purchases + details, ids, snapshot.accountVerified, snapshot.legacyRevocationAllowed,
            )
        }
        if (decision != null) premium.applyStoreDecision(check, decision)
        synced = true
        publish()
        return decision
    }

    internal suspend fun <T> query(block: suspend () -> T): T = storeLock.withLock { block() }

    @Synchronized private fun keepPurchaseId(id: String?) {
        if (id == null) return
        val ids = prefs.getStringSet("purchase_ids", null).orEmpty() + id
        prefs.edit().putStringSet("purchase_ids", ids).apply()
    }

    @Synchronized private fun publish() { mutableState.value = current() }

    private fun current(): LicenseState {
        val owned = premium.read()
        return LicenseState(
            paywall, owned, TrialPolicy.daysLeft(clock), AccessPolicy.access(paywall, owned, TrialPolicy.expired(clock)),
        )
    }
}
