package live.xproject.xplaywin

import java.io.File

/** App identity. Tenant-specific configuration is fetched at runtime from the platform. */
object AppInfo {
    /**
     * const is only allowed here because every BuildInfo value is itself a compile-time constant.
     */
    const val VERSION = BuildInfo.VERSION
    const val VERSION_CODE = BuildInfo.VERSION_CODE
    const val PLATFORM = BuildInfo.PLATFORM
    const val BRAND = BuildInfo.BRAND

    /** Brand name without whitespace, followed by the version. */
    val userAgent: String get() = "${BRAND.filterNot { it.isWhitespace() }}/$VERSION"

    /** The platform's address: the system property `xplay.platform` when set, else [PLATFORM]. */
    private val platform: String
        get() = System.getProperty("xplay.platform")?.takeIf { it.isNotBlank() } ?: PLATFORM

    fun configUrl(tenant: String): String = "$platform/config.php?t=${tenant.trim()}"
    val versionUrl: String get() = "$platform/version.php?edition=windows"
    val sessionUrl: String get() = "$platform/api/session.php"
    val pingUrl: String get() = "$platform/api/ping.php"

    // Tenant code from an xplay.tenant file in the resources, runtime or working
    // directory; sanitized to at most 12 lowercase letters or digits.
    fun bundledTenant(): String {
        // An embedded tenant code always wins, so tenant files are read only when it is empty.
        if (BuildInfo.TENANT.isNotEmpty()) return BuildInfo.TENANT
        val candidates = mutableListOf<File>()
        System.getProperty("compose.application.resources.dir")?.let { candidates += File(it) }
        // The parent of the runtime directory is checked, or the runtime directory itself when it
        // has no parent.
        System.getProperty("java.home")?.let { candidates += File(it).parentFile ?: File(it) }
        System.getProperty("user.dir")?.let { candidates += File(it) }
        for (dir in candidates) {
            val f = File(dir, "xplay.tenant")
            if (f.isFile) {
                // An unreadable file counts as empty, e.g. " AB-12\n" becomes "ab12".
                val v = runCatching { f.readText() }.getOrDefault("")
                    .trim().lowercase().filter { it.isLetterOrDigit() }.take(12)
                // A file that is empty after cleaning falls through to the next directory.
                if (v.isNotEmpty()) return v
            }
        }
        return ""
    }
}
