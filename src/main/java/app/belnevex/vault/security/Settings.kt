package app.belnevex.vault.security

import android.content.Context
import app.belnevex.vault.backup.BackupNoticePolicy
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // The expected types of the portable settings (b = Boolean, i = Int);
    // import accepts only these keys.
    private companion object {
        // A new portable setting needs an entry here to be imported. Its type letter must match
        // the type its accessor writes, otherwise init deletes the stored value on the next start.
        val PORTABLE_TYPES: Map<String, String> = buildMap {
            listOf("share_vault", "share_gallery", "remember_logins", "ad_block", "show_thumbs",
                "continue_watching_collapsed",
                "blur_control", "blur_active", "mute_default", "number_names",
                "save_tabs", "keep_pages_on_lock",
                "smart_auto", "best_auto", "browser_muted", "chrome_mode", "dl_wifi_only",
                "allow_screenshots", "lock_face_down", "lock_shake",
                "backup_notice_dismissed", "grid").forEach { put(it, "b") }
            listOf("autolock", "volume_warn", "smart_sec", "smart_count",
                "smart_source", "theme", "backup_days").forEach { put(it, "i") }
        }
        // Keys left out of the export.
        val NOT_PORTABLE = setOf("biometric", "receiver_mode",
            "custom_icon", "custom_icon_name", "dummy_launch",
            "last_backup", "last_integrity", "backup_notice_shown",
            "backup_notice_open_count", "backup_notice_last_reminded_open")
    }

    // Portable keys not of the expected type are removed at start.
    init {
        // Portable keys holding the wrong type are removed here, because a typed getter such as
        // getBoolean throws ClassCastException on them. Keys outside PORTABLE_TYPES are kept
        // whatever their type.
        val stale = prefs.all.filter { (k, v) ->
            when (PORTABLE_TYPES[k]) {
                "b" -> v !is Boolean
                "i" -> v !is Int
                else -> false
            }
        }.keys
        if (stale.isNotEmpty()) {
            val ed = prefs.edit()
            for (k in stale) ed.remove(k)
            ed.apply()
        }
    }

    // Settings backup: exports and imports the portable settings as JSON.
    fun exportPortable(): ByteArray {
        val root = JSONObject()
        prefs.all.forEach { (k, v) ->
            if (k in NOT_PORTABLE) return@forEach
            // Long, Float and String values are exported too. Import only accepts keys in
            // PORTABLE_TYPES with type b or i, so those values are not restored.
            val t = when (v) { is Boolean -> "b"; is Int -> "i"; is Long -> "l"; is Float -> "f"; is String -> "s"; else -> return@forEach }
            root.put(k, JSONObject().put("t", t).put("v", v))
        }
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    fun importPortable(data: ByteArray) {
        // Unparseable data returns before any edit is made. Keys absent from the backup keep their
        // current values.
        val root = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull() ?: return
        val ed = prefs.edit()
        for (k in root.keys()) {
            // ONLY keys on the allow list, with their known type, are accepted.
            val type = PORTABLE_TYPES[k] ?: continue
            val entry = root.optJSONObject(k) ?: continue
            // Both the "t" tag and the runtime type of "v" must match. org.json parses 1.0 as
            // Double and numbers beyond Int range as Long, so those are skipped, and so is the
            // string "true".
            if (entry.optString("t") != type) continue
            val value = entry.opt("v")
            // Type-safe write: a Boolean only where type=b, an Int only where type=i.
            when {
                value is Boolean && type == "b" -> ed.putBoolean(k, value)
                value is Int && type == "i" -> ed.putInt(k, value)
            }
        }
        ed.apply()
        // Imported values bypass the setters, so the flows are refreshed here. apply() updates the
        // in-memory map at once, so these reads see the imported values.
        numberFlow.value = prefs.getBoolean("number_names", false)
        blurFlow.value = blurOn()
        screenshotsFlow.value = prefs.getBoolean("allow_screenshots", false)
        themeFlow.value = prefs.getInt("theme", 2)
    }

    // What sharing offers: the vault is on by default, the gallery off.
    var shareVault get() = prefs.getBoolean("share_vault", true); set(v) = prefs.edit().putBoolean("share_vault", v).apply()
    var shareGallery get() = prefs.getBoolean("share_gallery", false); set(v) = prefs.edit().putBoolean("share_gallery", v).apply()
    var autolockSeconds get() = prefs.getInt("autolock", 60); set(v) = prefs.edit().putInt("autolock", v).apply()
    var biometricEnabled get() = prefs.getBoolean("biometric", false); set(v) = prefs.edit().putBoolean("biometric", v).apply()
    // Volume warning threshold (percent).
    var volumeWarnPercent get() = prefs.getInt("volume_warn", 70); set(v) = prefs.edit().putInt("volume_warn", v).apply()
    var rememberLogins get() = prefs.getBoolean("remember_logins", false); set(v) = prefs.edit().putBoolean("remember_logins", v).apply()
    var adBlock get() = prefs.getBoolean("ad_block", true); set(v) = prefs.edit().putBoolean("ad_block", v).apply()
    // Show thumbnails (on by default).
    var showThumbs get() = prefs.getBoolean("show_thumbs", true); set(v) = prefs.edit().putBoolean("show_thumbs", v).apply()
    var continueWatchingCollapsed get() = prefs.getBoolean("continue_watching_collapsed", false)
        set(v) = prefs.edit().putBoolean("continue_watching_collapsed", v).apply()
    var blurControl get() = prefs.getBoolean("blur_control", false)
        set(v) { prefs.edit().putBoolean("blur_control", v).apply(); if (!v) blurActive = false else blurFlow.value = blurOn() }
    var muteByDefault get() = prefs.getBoolean("mute_default", true)
        set(v) = prefs.edit().putBoolean("mute_default", v).apply()
    // Reactive settings: the current value can be observed through a StateFlow.
    val numberFlow = MutableStateFlow(prefs.getBoolean("number_names", false))
    /**
     * The flow is true only while both blur_active and blur_control are true. For example,
     * blur_active=true with blur_control=false gives false.
     */
    val blurFlow = MutableStateFlow(blurOn())
    private fun blurOn() = prefs.getBoolean("blur_active", false) && prefs.getBoolean("blur_control", false)
    /**
     * Reads come from numberFlow, not prefs. The flow stays in step with prefs only through this
     * setter and importPortable. The same holds for blurActive, allowScreenshots and themeMode.
     */
    var numberNames: Boolean
        get() = numberFlow.value
        set(v) { prefs.edit().putBoolean("number_names", v).apply(); numberFlow.value = v }
    var blurActive: Boolean
        get() = blurFlow.value
        set(v) { prefs.edit().putBoolean("blur_active", v).apply(); blurFlow.value = blurOn() }
    // Keep the browser tabs (on by default).
    var saveTabs get() = prefs.getBoolean("save_tabs", true)
        set(v) = prefs.edit().putBoolean("save_tabs", v).apply()
    // Keep open pages when locking (on by default).
    var keepPagesOnLock get() = prefs.getBoolean("keep_pages_on_lock", true)
        set(v) = prefs.edit().putBoolean("keep_pages_on_lock", v).apply()
    var dummyLaunch get() = prefs.getBoolean("dummy_launch", false)
        set(v) = prefs.edit().putBoolean("dummy_launch", v).apply()
    var customIcon get() = prefs.getInt("custom_icon", 0)
        set(v) = prefs.edit().putInt("custom_icon", v).apply()
    /**
     * The null fallback keeps this property non-null even if the stored string is missing.
     */
    var customIconName get() = prefs.getString("custom_icon_name", "") ?: ""
        set(v) = prefs.edit().putString("custom_icon_name", v).apply()
    // SmartCrawl settings: interval (seconds), frame count, source, automatic scan,
    // best frame.
    var smartSec get() = prefs.getInt("smart_sec", 15)
        set(v) = prefs.edit().putInt("smart_sec", v).apply()
    var smartCount get() = prefs.getInt("smart_count", 2)
        set(v) = prefs.edit().putInt("smart_count", v).apply()
    var smartSource get() = prefs.getInt("smart_source", 0)
        set(v) = prefs.edit().putInt("smart_source", v).apply()
    var smartAuto get() = prefs.getBoolean("smart_auto", true)
        set(v) = prefs.edit().putBoolean("smart_auto", v).apply()
    var bestAuto get() = prefs.getBoolean("best_auto", true)
        set(v) = prefs.edit().putBoolean("best_auto", v).apply()
    // Receiver mode (off by default); not carried into backups.
    var receiverMode get() = prefs.getBoolean("receiver_mode", false)
        set(v) = prefs.edit().putBoolean("receiver_mode", v).apply()
    val screenshotsFlow = MutableStateFlow(prefs.getBoolean("allow_screenshots", false))
    var browserMuted get() = prefs.getBoolean("browser_muted", true)
        set(v) = prefs.edit().putBoolean("browser_muted", v).apply()
    // New-tab browser mode (off by default).
    var chromeMode
        get() = prefs.getBoolean("chrome_mode", false)
        set(v) = prefs.edit().putBoolean("chrome_mode", v).apply()
    // Downloads start only on Wi-Fi.
    var downloadWifiOnly get() = prefs.getBoolean("dl_wifi_only", false)
        set(v) = prefs.edit().putBoolean("dl_wifi_only", v).apply()
    var allowScreenshots: Boolean
        get() = screenshotsFlow.value
        set(v) { prefs.edit().putBoolean("allow_screenshots", v).apply(); screenshotsFlow.value = v }

    val themeFlow = MutableStateFlow(prefs.getInt("theme", 2))
    // Theme mode; changes are published through themeFlow.
    var themeMode: Int
        get() = themeFlow.value
        set(v) { prefs.edit().putInt("theme", v).apply(); themeFlow.value = v }
    // Lock when the screen faces down or the phone is shaken. Off by default, carried into backups.
    var lockOnFaceDown get() = prefs.getBoolean("lock_face_down", false)
        set(v) = prefs.edit().putBoolean("lock_face_down", v).apply()
    var lockOnShake get() = prefs.getBoolean("lock_shake", false)
        set(v) = prefs.edit().putBoolean("lock_shake", v).apply()

    // Backup state:
    // - lastBackupAt: time of the latest backup (0 = never backed up)
    // - backupReminderDays: every how many days to remind about a backup
    // - backupNoticeShown: whether the backup notice was shown
    var lastBackupAt get() = prefs.getLong("last_backup", 0L)
        set(v) = prefs.edit().putLong("last_backup", v).apply()
    var backupReminderDays get() = prefs.getInt("backup_days", 0)
        set(v) = prefs.edit().putInt("backup_days", v).apply()
    var backupNoticeShown get() = prefs.getBoolean("backup_notice_shown", false)
        set(v) = prefs.edit().putBoolean("backup_notice_shown", v).apply()

    // The user dismissed the backup notice.
    var backupNoticeDismissed get() = prefs.getBoolean("backup_notice_dismissed", false)
        set(v) = prefs.edit().putBoolean("backup_notice_dismissed", v).apply()

    // Counts vault openings and returns the new count; after Long.MAX_VALUE it wraps to 1.
    @Synchronized
    fun recordBackupReminderOpening(): Long {
        // A negative stored count is clamped to 0 first, so the next value is 1. Long.MAX_VALUE
        // wraps to 1, which keeps the count positive.
        val n = (prefs.getLong("backup_notice_open_count", 0L)
            .coerceAtLeast(0L)).let { if (it == Long.MAX_VALUE) 1L else it + 1 }
        prefs.edit().putLong("backup_notice_open_count", n).apply()
        return n
    }

    // Gives the reminder once, only for the latest opening and only if the policy allows it.
    @Synchronized
    fun takeBackupReminder(
        opening: Long,
        objectCount: Int,
    ): Boolean {
        // An opening number taken before a newer recordBackupReminderOpening call gets false, so
        // only the latest opening can show the reminder. Both methods are synchronized on this
        // instance, so this read matches the last recorded count.
        if (opening != prefs.getLong("backup_notice_open_count", 0L)) return false
        val shouldShow = BackupNoticePolicy.shouldShow(
            objectCount,
            backupNoticeDismissed,
            opening,
            prefs.getLong("backup_notice_last_reminded_open", 0L),
        )
        if (!shouldShow) return false
        // Storing the opening makes the reminder one-shot. A second call with the same opening
        // passes this value to the policy as the last reminded opening.
        prefs.edit().putLong("backup_notice_last_reminded_open", opening).apply()
        return true
    }

    // Time of the latest integrity check.
    var lastIntegrityAt get() = prefs.getLong("last_integrity", 0L)
        set(v) = prefs.edit().putLong("last_integrity", v).apply()

    var gridView get() = prefs.getBoolean("grid", true) // true = grid, false = list
        set(v) = prefs.edit().putBoolean("grid", v).apply()
}
