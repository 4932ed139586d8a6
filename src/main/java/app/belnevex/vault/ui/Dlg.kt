/*
 * A sealed type, so a `when` over it can cover every dialog. Dialogs without arguments are
 * singleton objects. Dialogs that need content carry it in data-class fields, so two values with
 * equal content compare equal.
 */
package app.belnevex.vault.ui

import android.net.Uri
import app.belnevex.vault.db.CollectionEntity
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.Segment

// Открытый диалог — один полиморфный тип.
sealed interface Dlg {
    object None : Dlg
    object Delete : Dlg
    object Move : Dlg
    object Rename : Dlg
    object NewCollection : Dlg
    object Premium : Dlg
    object ExportConfirm : Dlg
    object Smart : Dlg
    object AddTags : Dlg
    object Props : Dlg
    object AppInfo : Dlg
    /**
     * Each inner list is one group of videos.
     */
    data class Duplicates(val groups: List<List<VideoEntity>>) : Dlg
    data class BestMode(val plan: List<Segment>) : Dlg
    data class DeleteFolder(val folder: CollectionEntity) : Dlg
    data class Info(val text: String) : Dlg
    data class DeleteOriginals(val uris: List<Uri>) : Dlg
}
