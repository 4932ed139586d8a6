package app.belnevex.vault.download

// Отслеживает, передан ли временный артефакт скачивания владельцу; без владельца abort его очищает.
class DownloadOwnership {
    /**
     * Never reset, so once registered, abort skips cleanup.
     */
    private var registered = false
    fun registered() {
        registered = true
    }

    // Очищает только если артефакт никто не зарегистрировал.
    fun abort(cleanup: () -> Unit) {
        if (!registered) cleanup()
    }
}
