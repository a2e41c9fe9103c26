package live.xproject.xplaywin

/** Build constants. */
object BuildInfo {
    const val VERSION = "1.0.9"
    /**
     * Tracks VERSION without dots, e.g. 1.0.9 gives 109.
     */
    const val VERSION_CODE = 109
    /** Embedded tenant-code fallback ("" = none). */
    const val TENANT = ""
    /**
     * No trailing slash, because AppInfo appends paths that start with "/".
     */
    const val PLATFORM = "https://media-platform.example"
    const val BRAND = "XPlay"
}
