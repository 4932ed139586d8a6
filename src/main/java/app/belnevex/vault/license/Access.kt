package app.belnevex.vault.license

/** The access granted after applying the local policy. */
enum class Access {
    /** Everything is available. */
    FULL,
    /** Only export is available. */
    EXPORT_ONLY,
}
