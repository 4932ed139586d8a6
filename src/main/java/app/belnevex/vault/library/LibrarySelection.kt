package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity

object LibrarySelection {
    /** The selected entries that can be exported, in selection order, once each: not trashed and with their file in the vault. */
    fun exportCandidates(
        ids: Collection<String>,
        found: List<VideoEntity>,
        exists: (String) -> Boolean,
    ): List<VideoEntity> {
        val byId = found.associateBy { it.id }
        return ids.distinct().mapNotNull { byId[it] }.filter { it.deletedAt == null && exists(it.id) }
    }
}
