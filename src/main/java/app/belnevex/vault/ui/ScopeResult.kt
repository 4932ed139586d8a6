/*
 * Calls the client's scope, capturing any thrown exception as a failed Result.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteClient
import org.json.JSONObject

private fun scopeResult(client: RemoteClient): kotlin.Result<JSONObject> = runCatching {
    client.scope()
}
