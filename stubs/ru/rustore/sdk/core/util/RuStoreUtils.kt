// Stand-in for RuStore's core utility (the RuStore SDK is not served here): only the member that
// license/RuStoreBilling.kt calls. There is no RuStore app on this device to sign in with.
package ru.rustore.sdk.core.util

import android.content.ActivityNotFoundException
import android.content.Context

object RuStoreUtils {
    /** Opens the RuStore app's sign-in; it is not installed here, so this always throws. */
    fun openRuStoreAuthorization(context: Context) {
        throw ActivityNotFoundException("RuStore is not installed")
    }
}
