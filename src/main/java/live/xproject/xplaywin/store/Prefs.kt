/*
 * Keeps login details, the tenant link, device identity and branding in one per-user Java
 * Preferences node, as properties that read and write it directly. Missing keys read as blank or
 * as a default. The password is stored as Base64 text.
 */
package live.xproject.xplaywin.store

import java.util.Base64
import java.util.prefs.Preferences

object Prefs {
    private val p = Preferences.userRoot().node("live/xproject/xplaywin")
    var portal: String get() = p.get("portal", ""); set(v) { p.put("portal", v) }
    var username: String get() = p.get("username", ""); set(v) { p.put("username", v) }
    var password: String get() = dec(p.get("password", "")); set(v) { p.put("password", enc(v)) }
    /**
     * Reads as true when never set.
     */
    var remember: Boolean get() = p.getBoolean("remember", true); set(v) { p.putBoolean("remember", v) }

    /** Tenant id this device is linked to, or empty. Stored trimmed, lowercased and
     *  reduced to at most 12 letters/digits. */
    var tenant: String
        get() = p.get("tenant", "")
        set(v) { p.put("tenant", v.trim().lowercase().filter { it.isLetterOrDigit() }.take(12)) }

    /** Per-install identity, generated once and persisted; cached after the first read. */
    @Volatile private var deviceIdCache: String? = null
    /**
     * The unlocked read serves the cache, and the second read inside the lock stops two threads
     * from each storing a different UUID.
     */
    val deviceId: String get() {
        deviceIdCache?.let { return it }
        synchronized(this) {
            deviceIdCache?.let { return it }
            var id = p.get("device_id", "")
            // A missing value and a blank value both get a fresh random UUID.
            if (id.isBlank()) {
                id = java.util.UUID.randomUUID().toString()
                p.put("device_id", id)
                // persist right away; a failed flush is ignored
                try { p.flush() } catch (_: Throwable) {}
            }
            deviceIdCache = id
            return id
        }
    }

    /** Last-known brand name, kept across launches. Blank when none is stored. */
    var brandName: String get() = p.get("brand_name", ""); set(v) { p.put("brand_name", v) }
    var brandAccent: String get() = p.get("brand_accent", ""); set(v) { p.put("brand_accent", v) }
    // The tenant palette as bg|surface|surface2|text|muted, blank fields where unset.
    var brandPalette: String get() = p.get("brand_palette", ""); set(v) { p.put("brand_palette", v) }
    /** Drop the saved credentials only. */
    fun clear() { p.remove("username"); p.remove("password") }
    /** Full sign-out: drop the credentials and the portal URL. */
    fun signOut() { clear(); p.remove("portal") }

    private fun enc(v: String) = if (v.isEmpty()) "" else Base64.getEncoder().encodeToString(v.toByteArray())
    /**
     * Both directions use UTF-8. A stored value that is not valid Base64 reads as an empty
     * password instead of throwing.
     */
    private fun dec(v: String) = if (v.isEmpty()) "" else try { String(Base64.getDecoder().decode(v)) } catch (e: Throwable) { "" }
}
