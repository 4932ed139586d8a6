/*
 * Decides whether a request host belongs to a hard-coded list of ad, tracker and popup domains. It
 * normalises the host, then tests it against each listed domain, either as that exact name or as
 * one of its subdomains.
 */
package app.belnevex.vault.web

/**
 * Matches request hosts against a fixed set of ad and tracker domains.
 */
object AdBlocker {

    /**
     * Entries are lower case, and each one also blocks all of its subdomains.
     */
    private val domains = setOf(
        "doubleclick.net",
        "googlesyndication.com",
        "googleadservices.com",
        "googletagservices.com",
        "googletagmanager.com",
        "google-analytics.com",
        "adservice.google.com",
        "admob.com",
        "adnxs.com",
        "adsrvr.org",
        "taboola.com",
        "outbrain.com",
        "criteo.com",
        "criteo.net",
        "scorecardresearch.com",
        "quantserve.com",
        "hotjar.com",
        "mouseflow.com",
        "moatads.com",
        "amazon-adsystem.com",
        "pubmatic.com",
        "rubiconproject.com",
        "openx.net",
        "casalemedia.com",
        "smartadserver.com",
        "adform.net",
        "yieldmo.com",
        "bat.bing.com",
        "connect.facebook.net",
        "ads.twitter.com",
        "static.ads-twitter.com",
        "analytics.twitter.com",
        "mc.yandex.ru",
        "an.yandex.ru",
        "counter.yadro.ru",
        "top-fwz1.mail.ru",
        // Common adult / popup networks:
        "exoclick.com",
        "exosrv.com",
        "exdynsrv.com",
        "juicyads.com",
        "trafficjunky.com",
        "trafficjunky.net",
        "popads.net",
        "popcash.net",
        "propellerads.com",
        "clickadu.com",
        "hilltopads.net",
        "adsterra.com",
        "a-ads.com",
        "mgid.com",
        "revcontent.com",
        "adcash.com",
        "ero-advertising.com",
        "tsyndicate.com",
        "magsrv.com",
        "realsrv.com",
        "adspyglass.com",
        "plugrush.com",
        "bidgear.com",
        "onclickads.net",
        "onclasrv.com",
        "popunder.net",
        "adskeeper.com",
        "trafficstars.com",
        "tsyndicate.com",
        "syndication.exoclick.com",
    )

    /** True when [host] matches any blocked domain (exact or suffix). */
    fun isBlocked(host: String?): Boolean {
        // Normalises case and drops a trailing root dot, so "Ads.Criteo.com." becomes
        // "ads.criteo.com"; a null host is never blocked.
        val h = host?.lowercase()?.trimEnd('.') ?: return false
        // The leading dot keeps matches on label boundaries: "x.doubleclick.net" matches, but
        // "notdoubleclick.net" does not. Each call scans the whole set.
        return domains.any { d -> h == d || h.endsWith(".$d") }
    }
}
