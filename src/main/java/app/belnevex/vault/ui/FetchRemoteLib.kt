/*
 * Fetches the client's library and parses it, catching any failure into a Result.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteClient

internal fun fetchRemoteLib(client: RemoteClient): Result<RLib> {
    return runCatching {
        parseLib(client.library())
    }
}
