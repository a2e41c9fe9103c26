/*
 * Reports this device's session to a remote session endpoint and turns the JSON reply into an
 * allow/sign-out verdict. Every call runs on the IO dispatcher through one shared OkHttp client
 * and swallows all failures, so callers always get a default outcome instead of an exception.
 * report sends the full query (user, device id, tenant, version, device label, heartbeat, action).
 * pause and signalLogout send a shorter query with a fixed action, and installPing posts JSON to a
 * separate ping endpoint.
 */
package live.xproject.xplaywin.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import live.xproject.xplaywin.AppInfo
import live.xproject.xplaywin.store.Prefs

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object DeviceGuard {

    /**
     * With connection retry off, a failed connect surfaces at once and is absorbed by the caller's
     * runCatching.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Lenient parsing that ignores unknown keys keeps extra reply fields from making the parse
     * throw.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Heartbeat interval in seconds, sent with each report. */
    const val HEARTBEAT_SECONDS = 60

    /** The signed-in username. */
    @Volatile var currentUser: String = ""

    /** Readable device label: the OS name, plus " - HOSTNAME" when the computer name is known. */
    val model: String by lazy {
        val os = (System.getProperty("os.name") ?: "Windows").trim()
        val host = System.getenv("COMPUTERNAME")?.trim().orEmpty()
        // For example, "Windows 11" with COMPUTERNAME "DESK1" gives "Windows 11 - DESK1", and a
        // missing or blank name gives just "Windows 11".
        if (host.isEmpty()) os else "$os - $host"
    }

    /**
     * The defaults are the fallback result: allowed, no sign-out, empty reason.
     */
    data class Verdict(val allowed: Boolean = true, val signout: Boolean = false, val reason: String = "")

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    /**
     * A non-empty stored tenant wins; otherwise the bundled tenant is used.
     */
    private fun tenant() = Prefs.tenant.ifEmpty { AppInfo.bundledTenant() }

    /** Reports this device's session for [user] with [action]; any failure yields the default verdict. */
    suspend fun report(user: String, action: String): Verdict = withContext(Dispatchers.IO) {
        // A blank user skips the network and gets the permissive default.
        if (user.isBlank()) return@withContext Verdict()
        // Any exception, such as a timeout, an unparseable body or a non-object JSON reply,
        // collapses into the default verdict.
        runCatching {
            val url = AppInfo.sessionUrl +
                "?u=${enc(user)}&d=${enc(Prefs.deviceId)}&t=${enc(tenant())}" +
                "&v=${enc(AppInfo.VERSION)}&m=${enc(model)}" +
                "&p=windows&hb=$HEARTBEAT_SECONDS&a=${enc(action)}"
            http.newCall(Request.Builder().url(url)
                .header("User-Agent", AppInfo.userAgent).build()).execute().use { r ->
                    if (!r.isSuccessful) return@withContext Verdict()
                    val o = json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject
                    // accept bool true OR number 1
                    fun bool(k: String) = runCatching {
                        // Only the contents "true" or "1" count, so "0", an absent key or a
                        // non-primitive value all give false.
                        o[k]?.jsonPrimitive?.let { p -> p.content == "true" || p.content == "1" } ?: false
                    }.getOrDefault(false)
                    // Only an exact "false" denies access, so an absent key or "0" leaves allowed
                    // true, and an empty object {} yields the defaults.
                    Verdict(
                        allowed = runCatching { o["allowed"]?.jsonPrimitive?.content != "false" }.getOrDefault(true),
                        signout = bool("signout"),
                        reason = runCatching { o["reason"]?.jsonPrimitive?.content ?: "" }.getOrDefault(""),
                    )
                }
        }.getOrDefault(Verdict())
    }

    /** Tells the session endpoint that this device paused (a=pause); errors are ignored. */
    suspend fun pause(user: String) {
        if (user.isBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                val url = AppInfo.sessionUrl +
                    "?u=${enc(user)}&d=${enc(Prefs.deviceId)}&t=${enc(tenant())}&a=pause"
                // The response is closed without its body being read.
                http.newCall(Request.Builder().url(url).build()).execute().close()
            }
        }
    }

    /** Tells the session endpoint that this device signed out (a=logout); errors are ignored. */
    suspend fun signalLogout(user: String) {
        if (user.isBlank()) return
        withContext(Dispatchers.IO) {
            runCatching {
                val url = AppInfo.sessionUrl +
                    "?u=${enc(user)}&d=${enc(Prefs.deviceId)}&t=${enc(tenant())}&a=logout"
                http.newCall(Request.Builder().url(url).build()).execute().close()
            }
        }
    }

    /** Posts the device id, version and edition to the ping endpoint (fire-and-forget). */
    suspend fun installPing() {
        withContext(Dispatchers.IO) {
            runCatching {
                // The edition is "player" when no tenant resolves and "managed" otherwise.
                val payload = """{"device_id":"${Prefs.deviceId}","version":"${AppInfo.VERSION}","platform":"windows","edition":"${if (tenant().isEmpty()) "player" else "managed"}"}"""
                http.newCall(Request.Builder().url(AppInfo.pingUrl)
                    .header("User-Agent", AppInfo.userAgent)
                    .post(payload.toRequestBody("application/json".toMediaType())).build()).execute().close()
            }
        }
    }
}
