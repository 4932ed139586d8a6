package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteClient
import org.json.JSONObject

/**
 * Возвращаем исход, ошибка НЕ кидается дальше.
 */
internal suspend fun libStageToggleFav(
    client: RemoteClient,
    v: RVideo,
    on: Boolean
): Result<JSONObject> = runCatching { client.favorite(v.id, on) }
