/*
 * Saves per-site login modes in private preferences as a set of mode|site strings, normalizing
 * each site through BrowserSitePolicy when writing and again when reading; write reports whether
 * commit succeeded.
 */
package app.belnevex.vault.web

import android.content.Context

internal class BrowserSiteRules(context: Context) {
    private val prefs = context.getSharedPreferences("browser_site_rules", Context.MODE_PRIVATE)

    /**
     * Entries with an unknown mode or a site that no longer normalizes are dropped.
     */
    fun read(): Map<String, SiteLoginMode> =
        (prefs.getStringSet("rules", emptySet()) ?: emptySet()).mapNotNull { encoded ->
            val mode = when (encoded.substringBefore('|')) {
                "keep" -> SiteLoginMode.KEEP
                "forget" -> SiteLoginMode.FORGET
                else -> return@mapNotNull null
            }
            BrowserSitePolicy.site(encoded.substringAfter('|', ""))?.let { it to mode }
        }.toMap()

    fun write(rules: Map<String, SiteLoginMode>): Boolean =
        prefs.edit()
            .putStringSet(
                "rules",
                rules.mapNotNull { (site, mode) ->
                    val clean = BrowserSitePolicy.site(site) ?: return@mapNotNull null
                    when (mode) {
                        // DEFAULT is not stored, so it reads back as no entry.
                        SiteLoginMode.DEFAULT -> null
                        SiteLoginMode.KEEP -> "keep|$clean"
                        SiteLoginMode.FORGET -> "forget|$clean"
                    }
                }.toSet(),
            )
            .commit()
}
