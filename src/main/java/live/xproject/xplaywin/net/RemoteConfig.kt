package live.xproject.xplaywin.net

import live.xproject.xplaywin.AppInfo

/**
 * Configuración remota de la app, con los portals servidos por la API.
 */
data class RemoteConfig(
    val appName: String = AppInfo.BRAND,
    val accent: String = "",
    val logoUrl: String = "",
    val supportUrl: String = "",
    val portals: List<Portal> = emptyList(),
    /** true cuando la API marca la cuenta como vencida. */
    val expired: Boolean = false,
    /** Paleta remota opcional; vacía si la API no la manda. */
    val cBg: String = "", val cSurface: String = "",
    val cSurface2: String = "", val cText: String = "", val cMuted: String = ""
) {
    /**
     * Computed from portals on every read. With the default empty list it is false, so a config
     * built without portals reports no servers.
     */
    val hasServers get() = portals.isNotEmpty()
}
