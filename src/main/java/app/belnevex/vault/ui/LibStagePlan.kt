/*
 * Asks the client for a plan with the given options and ids, catching any exception into a Result.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteClient
import org.json.JSONObject

internal fun libStagePlan(client: RemoteClient, kind: String, sec: Int, cnt: Int, src: Int, auto: Boolean, ids: List<String>): Result<JSONObject> {
    return runCatching {
        client.plan(kind, sec, cnt, src, auto, ids)
    }
}
