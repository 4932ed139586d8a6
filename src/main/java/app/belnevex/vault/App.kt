package app.belnevex.vault

import android.app.Application
import android.graphics.Bitmap
import app.belnevex.vault.backup.AppOpeningTracker
import app.belnevex.vault.backup.RestoreRecovery
import app.belnevex.vault.db.DbHolder
import app.belnevex.vault.download.DownloadCenter
import app.belnevex.vault.download.ResumeDownloadsOnUnlock
import app.belnevex.vault.library.ImportCenter
import app.belnevex.vault.library.LibraryController
import app.belnevex.vault.license.BillingFactory
import app.belnevex.vault.license.LicenseManager
import app.belnevex.vault.remote.RemoteSharing
import app.belnevex.vault.security.KeyStoreHelper
import app.belnevex.vault.security.PinManager
import app.belnevex.vault.security.Session
import app.belnevex.vault.security.Settings
import app.belnevex.vault.store.Vault
import app.belnevex.vault.web.BrowserHolder
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The process-wide owner of the vault's parts; each is made on first use. */
class App : Application() {
    val keys by lazy { KeyStoreHelper(this) }
    val session by lazy { Session(this, keys) { storageReady() } }
    val pin by lazy { PinManager(this, keys) }
    val settings by lazy { Settings(this) }
    val vault by lazy { Vault(File(filesDir, "vault")) { session.requireDek() } }
    val dbHolder by lazy { DbHolder(this, session) }
    val downloads by lazy { DownloadCenter(this) }
    val browser by lazy { BrowserHolder(this) }
    /** The import queue; DownloadService keeps running while it imports (library's ImportCenter). */
    val importer by lazy { ImportCenter(this) }
    val license by lazy { LicenseManager(this, BillingFactory.create(this)) }
    /** Sharing to a TV or computer: the phone's server while it is open. */
    val sharing by lazy { RemoteSharing(this) }

    /** Decoded thumbnails by vault id; the 200 most recently used stay. */
    val thumbs: MutableMap<String, Bitmap> = Collections.synchronizedMap(
        object : LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?) = size > 200
        }
    )

    /** Counts real openings for the backup reminder (MainActivity.onStart/onStop). */
    internal val appOpenings = AppOpeningTracker()

    /** The opening number recorded by the latest real opening; the library's backup reminder reads it. */
    val backupReminderOpening = MutableStateFlow(0L)

    private val _library = MutableStateFlow<LibraryController?>(null)
    /** The library of the unlocked session: made at each real unlock, dropped at lock; null while locked or in the decoy session. */
    val library: StateFlow<LibraryController?> = _library.asStateFlow()
    private var libraryScope: CoroutineScope? = null

    /** Set while an interrupted restore could not be settled; the library stays closed. */
    @Volatile private var storageFailure: Throwable? = null

    override fun onCreate() {
        super.onCreate()
        // An interrupted restore is settled before anything opens the database.
        retryStorageRecovery()
        // The browser saves or drops its pages before the data key is wiped; pending downloads
        // resume after a real unlock, not in a decoy session.
        session.lockListeners.add { browser.onLock() }
        MainScope().launch { session.unlocked.collect(ResumeDownloadsOnUnlock(downloads)) }
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            session.unlocked.collect { unlocked -> if (unlocked) openLibrary() else closeLibrary() }
        }
    }

    private fun openLibrary() {
        closeLibrary()
        if (session.decoy.value) return
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The controller opens the database at once; a lock in between leaves the library closed.
        _library.value = runCatching { LibraryController(this, scope) }.getOrElse { scope.cancel(); return }
        libraryScope = scope
        // Imports left pending by a lock or a restart go on after a real unlock.
        importer.resumeIfPending()
    }

    private fun closeLibrary() {
        libraryScope?.cancel()
        libraryScope = null
        _library.value = null
        dbHolder.closeIfLocked()
    }

    /** False while a restore journal is pending or a recovery failure is recorded. */
    fun storageReady(): Boolean = storageFailure == null && !RestoreRecovery.pending(this)

    private val storageUsable = MutableStateFlow(true)

    /** What Root shows: the storage-recovery screen while this is false. */
    val storageOk: StateFlow<Boolean> = storageUsable.asStateFlow()

    fun recordStorageRecoveryFailure(error: Throwable) { storageFailure = error; storageUsable.value = false }

    /** Runs the restore recovery again (blocking); true once storage is usable. */
    fun retryStorageRecovery(): Boolean {
        storageFailure = runCatching { RestoreRecovery.recover(this) }.exceptionOrNull()
        return storageReady().also { storageUsable.value = it }
    }
}
