package app.belnevex.vault.web

internal data class BrowserTabSnapshot<T>(val tabs: List<T>, val current: Int)
