/*
 * Import result: the new vault id and the plaintext byte count.
 */
package app.belnevex.vault.store

data class Imported(val id: String, val plainSize: Long)
