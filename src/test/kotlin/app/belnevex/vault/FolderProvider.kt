/*
 * A content provider for tests that stands in for a picked document folder. It serves only
 * `createDocument` calls made through `ContentResolver.call`. Each call builds a document URI from
 * the display name and registers an output stream on a file of that name in `dir`, so what the app
 * writes lands in a plain file. `mimes` records the requested type per name; the other operations
 * return null or 0.
 */
package app.belnevex.vault

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

/** A picked folder: each document that DocumentsContract.createDocument makes is a plain file in [dir]. */
class FolderProvider : ContentProvider() {
    /**
     * Must be set before the first `call`, or the `lateinit` read throws.
     */
    lateinit var dir: File
    val mimes = mutableMapOf<String, String>()

    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method fails this check with `IllegalStateException`.
        check(method == "android:createDocument")
        val name = extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
        // A repeated display name replaces the recorded type, and the new supplier truncates the
        // same file.
        mimes[name] = extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE)!!
        val doc = DocumentsContract.buildDocumentUri(AUTHORITY, name)
        // Robolectric hands out no real file descriptors, so the resolver gets a stream on the file.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(doc) { FileOutputStream(File(dir, name)) }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, doc) }
    }
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object { const val AUTHORITY = "test.folder" }
}
