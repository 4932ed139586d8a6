package app.belnevex.vault.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.belnevex.vault.remote.RemoteClient

internal fun loadPhotoBitmap(client: RemoteClient, item: GalleryItem): ImageBitmap? {
    // A null file from the client or null decode both give null.
    val bytes = client.galleryFile(item.id) ?: return null
    return decodePhoto(bytes)?.asImageBitmap()
}
