package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteClient

/**
 * Помечает файл просмотренным (или снимает отметку) на ПК. Ошибки
 * глотаются.
 */
internal suspend fun libStageSetView(client: RemoteClient, key: String, on: Boolean) {
    // A failure is dropped silently, so callers cannot tell whether the mark changed.
    runCatching { client.setView(key, on) }
}
