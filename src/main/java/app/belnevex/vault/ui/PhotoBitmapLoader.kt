package app.belnevex.vault.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptedInputStream
import app.belnevex.vault.library.PhotoDecoder
import app.belnevex.vault.remote.RemoteClient

internal fun loadPhotoBitmap(client: RemoteClient, item: GItem): ImageBitmap? {
    // A null file from the client or null decode both give null.
    val bytes = client.galleryFile(item.id) ?: return null
    return decodePhoto(bytes)?.asImageBitmap()
}

/** A vault photo for [PhotoScreen], decrypted as it is decoded; null when it cannot be read as a photo. */
internal fun loadVaultPhoto(app: App, id: String): Bitmap? =
    PhotoDecoder.decode { EncryptedInputStream(app.vault.openReader(id)) }
