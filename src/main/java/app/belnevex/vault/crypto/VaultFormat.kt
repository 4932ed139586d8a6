package app.belnevex.vault.crypto

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * On-disk layout of the encrypted store:
 *
 * ```
 * header (29 B): magic "VOF1" | version u8 | salt 16 | plainLength u64
 * chunks         : AES-256-GCM(65536 B) || tag16, nonce counter-derived
 * ```
 *
 * All chunks but the last are full 64 KiB; the final chunk may be shorter. An empty file is
 * just the header. Ciphertext size is a pure function of plaintext size.
 */
object VaultFormat {
    val MAGIC = byteArrayOf(0x56, 0x4F, 0x46, 0x31) // "VOF1"
    const val VERSION: Byte = 1
    const val SALT_SIZE = 16
    const val HEADER_SIZE = 4 + 1 + SALT_SIZE + 8
    const val CHUNK_SIZE = 64 * 1024
    const val TAG_SIZE = 16
    /**
     * Each sealed chunk takes 65536 + 16 = 65552 bytes on disk.
     */
    const val ENC_CHUNK = CHUNK_SIZE + TAG_SIZE

    /** Exact ciphertext (on-disk) size for [plain] plaintext bytes. */
    fun encryptedSize(plain: Long): Long {
        if (plain <= 0) return HEADER_SIZE.toLong()
        val full = plain / CHUNK_SIZE
        val rem = plain % CHUNK_SIZE
        // Example: 70000 bytes is one full chunk plus 4464 left over, so 29 + 65552 + 16 + 4464 =
        // 70061.
        return HEADER_SIZE + full * ENC_CHUNK + if (rem > 0) TAG_SIZE + rem else 0L
    }

    /** Per-file key = HMAC-SHA256(DEK, "belnevex-file-key-v1" || salt). */
    fun fileKey(dek: ByteArray, salt: ByteArray): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(dek, "HmacSHA256"))
        mac.update("belnevex-file-key-v1".toByteArray(Charsets.UTF_8))
        // The 32-byte HMAC output is the AES-256 key, and a fresh salt yields a new key per file.
        return SecretKeySpec(mac.doFinal(salt), "AES")
    }

    /** GCM parameter spec for a chunk: IV is four zero bytes followed by big-endian [chunkIndex]. */
    fun gcm(chunkIndex: Long): GCMParameterSpec {
        val buffer = ByteBuffer.allocate(12)
        buffer.position(4)
        // This fills bytes 4–11 of the 12-byte IV. Index 1 gives eleven zero bytes followed by a
        // 1.
        buffer.putLong(chunkIndex)
        // The 128-bit tag length matches TAG_SIZE.
        return GCMParameterSpec(128, buffer.array())
    }

    fun newCipher(): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
}
