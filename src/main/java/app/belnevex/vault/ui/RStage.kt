/*
 * Sealed set of screen states: Find, a host-and-port Code stage, and a Lib holding its client.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.remote.RemoteClient

internal sealed interface RStage {
    object Find : RStage
    data class Code(val name: String, val host: String, val port: Int) : RStage
    data class Lib(val client: RemoteClient, val name: String) : RStage
}
