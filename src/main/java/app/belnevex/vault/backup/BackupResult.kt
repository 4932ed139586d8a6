package app.belnevex.vault.backup

/** Итог резервной копии или её проверки: сколько файлов и байт. */
data class BackupResult(
    val files: Int,
    val bytes: Long,
    /** Сколько видео/фото библиотеки проверено; null, если проверки не было. */
    val videos: Int? = null,
    val photos: Int? = null
) {
    /**
     * Shows library counts when a check ran. Photos are added only when counted.
     */
    fun countLabel(): String {
        val v = videos
        return if (v != null) {
            val p = photos
            "видео $v" + (if (p != null) ", фото $p" else "")
        } else {
            "файлов $files (вместе с превью)"
        }
    }
}
