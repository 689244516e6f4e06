package app.junk.whitelist

/**
 * An app kept out of junk cleaning: one row of the whitelist table (pkg_name, app_name).
 */
data class JunkEntry(val packageName: String, val appName: String)
