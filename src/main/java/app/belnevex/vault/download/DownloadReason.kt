/*
 * Reasons behind a download's group and status text.
 */
package app.belnevex.vault.download

enum class DownloadReason { NONE, WIFI, NETWORK, RETRY, OPEN_APP, USER_PAUSE, SYSTEM_PAUSE, CANCELLED, PAGE, PROCESSING }
