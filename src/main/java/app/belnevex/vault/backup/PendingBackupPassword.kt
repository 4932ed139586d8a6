/*
 * Holds one backup password until it is consumed or discarded. `prepare` zeroes any earlier array,
 * while `consume` hands the array over without zeroing it.
 */
package app.belnevex.vault.backup

import androidx.lifecycle.ViewModel

/** Пароль резервной копии хранится только в памяти ViewModel и затирается при сбросе. */
class PendingBackupPassword : ViewModel() {
    private var password: CharArray? = null
    val hasPassword: Boolean get() = password != null

    fun prepare(value: CharArray) {
        // Passing the same array again returns early, because `discard` would wipe the caller's
        // own password.
        if (password === value) return
        discard()
        password = value
    }

    fun consume(): CharArray? {
        val value = password
        password = null
        return value
    }

    fun discard() {
        password?.fill('\u0000')
        password = null
    }

    override fun onCleared() = discard()
}
