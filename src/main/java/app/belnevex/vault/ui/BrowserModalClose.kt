/*
 * Suspending wrapper that returns whatever holder.closeModal() reports.
 */
package app.belnevex.vault.ui

import app.belnevex.vault.web.BrowserHolder

internal suspend fun closeBrowserModal(holder: BrowserHolder): Boolean = holder.closeModal()
