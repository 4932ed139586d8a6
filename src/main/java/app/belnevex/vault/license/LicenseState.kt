package app.belnevex.vault.license

/**
 * Observable licence state: the paywall flag, the Premium flag, the days left and the granted access.
 */
data class LicenseState(val paywall: Boolean, val premium: Boolean, val daysLeft: Int, val access: Access)
