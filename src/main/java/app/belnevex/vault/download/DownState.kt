/*
 * Three states: still running, finished, or failed.
 */
package app.belnevex.vault.download

enum class DownState { RUNNING, DONE, FAILED }
