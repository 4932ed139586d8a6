/*
 * Checks a digit PIN against a salted PBKDF2 record, and keeps a second duress PIN that verify
 * reports as Fake instead of Ok. Each record is a 16-byte random salt plus a 32-byte HmacSHA256
 * hash, stored through KeyStoreHelper in the no-backup directory. The failure count and lock
 * deadline live in auth_state preferences; verify reads the lock first, and a correct real PIN or
 * setPin resets both.
 */
package app.belnevex.vault.security

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PIN + duress-PIN.
 * Хранение: 16B salt + 32B PBKDF2(HmacSHA256,120k)-hash в noBackupFilesDir,
 * запись и чтение через KeyStoreHelper.
 */
class PinManager(
    context: Context,
    private val keys: KeyStoreHelper,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val file = File(context.noBackupFilesDir, "pin.bin")
    private val fakeFile = File(context.noBackupFilesDir, "fake.bin")
    private val prefs = context.getSharedPreferences("auth_state", Context.MODE_PRIVATE)

    // A PIN counts as set once its file exists, even if its record later fails the 48-byte check.
    val isSet: Boolean get() = file.exists()
    val isFakeSet: Boolean get() = fakeFile.exists()

    private fun matches(f: File, pin: String): Boolean {
        if (!f.exists()) return false
        val stored = keys.readSecret(f)
        // Any record other than exactly 16 + 32 bytes counts as a mismatch, not an error.
        if (stored.size != 48) return false
        // This comparison takes constant time, so timing does not show how many leading bytes
        // matched.
        return MessageDigest.isEqual(
            hash(pin, stored.copyOfRange(0, 16)),
            stored.copyOfRange(16, 48),
        )
    }

    /** false → этот PIN совпал с реальным (дурес-PIN не должен им быть). */
    suspend fun setFakePin(pin: String): Boolean = withContext(Dispatchers.Default) {
        require(PinPolicy.isValid(pin)) { "PIN должен быть из 4-8 цифр" }
        // A duress PIN equal to the real one could never produce Fake, because verify checks the
        // real record first.
        if (matches(file, pin)) return@withContext false
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        keys.writeSecret(fakeFile, salt + hash(pin, salt))
        true
    }

    fun clearFakePin() { fakeFile.delete() }

    suspend fun setPin(pin: String) = withContext(Dispatchers.Default) {
        require(PinPolicy.isValid(pin)) { "PIN должен быть из 4-8 цифр" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        keys.writeSecret(file, salt + hash(pin, salt))
        prefs.edit().putInt("fails", 0).putLong("lock_until", 0L).apply()
    }

    fun lockedUntil(): Long {
        val now = clock()
        val until = prefs.getLong("lock_until", 0L)
        // Системные часы откатили назад → ограничить блокировку сверху MAX_DELAY_MS.
        return if (until > now + PinPolicy.MAX_DELAY_MS) {
            (now + PinPolicy.MAX_DELAY_MS).also { prefs.edit().putLong("lock_until", it).apply() }
        } else until
    }

    suspend fun verify(pin: String): PinResult = withContext(Dispatchers.Default) {
        val now = clock()
        lockedUntil().takeIf { it > now }?.let { return@withContext PinResult.Locked(it) }

        val real = matches(file, pin)
        // A duress match returns Fake without changing the fail counter or the lock.
        if (!real && matches(fakeFile, pin)) return@withContext PinResult.Fake
        if (real) {
            prefs.edit().putInt("fails", 0).putLong("lock_until", 0L).apply()
            return@withContext PinResult.Ok
        }
        val fails = prefs.getInt("fails", 0) + 1
        val delay = PinPolicy.lockDelayMs(fails)
        prefs.edit().putInt("fails", fails)
            .putLong("lock_until", if (delay > 0) now + delay else 0L).apply()
        if (delay > 0) PinResult.Locked(now + delay)
        else PinResult.Wrong(PinPolicy.FREE_ATTEMPTS - fails)
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).encoded
}
