/*
 * Reduces user input or navigation URLs to a registrable site, then decides from the global
 * switch, per-site rules and cleanup state whether a site's login is remembered, forgotten or
 * blocked.
 */
package app.belnevex.vault.web

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object BrowserSitePolicy {
    fun site(urlOrHost: String?): String? {
        val raw = urlOrHost?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val normalized = if ("://" in raw) raw else "https://$raw"
        val url = normalized.toHttpUrlOrNull() ?: return null
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null

        val host = url.host.takeIf { it.isNotEmpty() } ?: return null
        val canonical = url.newBuilder().host(host).build()
        // For example, mail.example.com becomes example.com, while IP addresses and bare public
        // suffixes give null.
        return canonical.topPrivateDomain()
    }

    /**
     * Unlike site, this needs a full http or https URL and allows user info.
     */
    internal fun navigationSite(url: String?): String? {
        val parsed = url?.toHttpUrlOrNull() ?: return null
        val host = parsed.host.takeIf { it.isNotEmpty() } ?: return null
        return parsed.newBuilder().host(host).build().topPrivateDomain()
    }

    fun remembers(global: Boolean, mode: SiteLoginMode): Boolean =
        global && mode != SiteLoginMode.FORGET

    fun sitesToForget(
        global: Boolean,
        rules: Map<String, SiteLoginMode>,
    ): Set<String> =
        if (!global) emptySet()
        else rules.entries.asSequence()
            .filter { it.value == SiteLoginMode.FORGET }
            .mapNotNull { site(it.key) }
            .toSet()

    /**
     * A pending cleanup blocks any site; the other blocks apply only under a global FORGET rule.
     */
    internal fun blockedSite(
        url: String?,
        global: Boolean,
        rules: Map<String, SiteLoginMode>,
        pending: Set<String>,
        supported: Boolean,
        failed: Set<String>,
    ): BlockedBrowserSite? {
        val site = navigationSite(url) ?: return null
        if (site in pending) return BlockedBrowserSite(site, SiteAccessBlock.CLEANING)
        if (!global || rules[site] != SiteLoginMode.FORGET) return null
        if (!supported) return BlockedBrowserSite(site, SiteAccessBlock.UNSUPPORTED)
        if (site in failed) return BlockedBrowserSite(site, SiteAccessBlock.FAILED)
        return null
    }
}
