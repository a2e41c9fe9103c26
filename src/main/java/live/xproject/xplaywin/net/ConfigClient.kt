/*
 * Fetches a tenant's remote configuration over HTTP and turns it into a RemoteConfig. It returns
 * null when the request fails, the status is not successful or the body is not a JSON object. load
 * makes the blocking call on the IO dispatcher, collects portals from the "portals" array and
 * "primary_portal", then copies the remaining string fields. Every field read goes through str, so
 * missing or non-primitive values become empty strings.
 */
package live.xproject.xplaywin.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import live.xproject.xplaywin.AppInfo
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object ConfigClient {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun load(tenant: String): RemoteConfig? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(AppInfo.configUrl(tenant))
                .header("User-Agent", AppInfo.userAgent)
                .build()
            val body = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A missing body becomes an empty string, which fails to parse and ends in null
                // via the outer catch.
                resp.body?.string() ?: ""
            }
            val root = json.parseToJsonElement(body).jsonObject

            // portals[]
            val portals = mutableListOf<Portal>()
            // A malformed entry aborts the loop but keeps portals gathered before it, and the
            // config is still returned.
            try {
                root["portals"]?.jsonArray?.forEach { el ->
                    val o = el.jsonObject
                    val url = o.str("url").trim()
                    if (url.isNotEmpty()) portals.add(Portal(o.str("name").ifBlank { "Server" }, url))
                }
            } catch (_: Throwable) { }
            // prepend primary_portal unless it is already listed
            val primary = root.str("primary_portal").trim()
            // For example, primary "a" with portals [b] gives [Main a, b], while with portals [a]
            // the list stays [a].
            if (primary.isNotEmpty() && portals.none { it.url == primary }) {
                portals.add(0, Portal("Main", primary))
            }

            // expired is true only for the string "true" or "1"; anything else, including
            // absence, is false.
            RemoteConfig(
                appName = root.str("app_name").ifBlank { AppInfo.BRAND },
                accent = root.str("accent"),
                logoUrl = root.str("logo_url"),
                supportUrl = root.str("support_url"),
                portals = portals,
                expired = root.str("trial_expired") == "true" || root.str("trial_expired") == "1",
                cBg = root.str("c_bg"),
                cSurface = root.str("c_surface"),
                cSurface2 = root.str("c_surface2"),
                cText = root.str("c_text"),
                cMuted = root.str("c_muted"),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Also returns empty for non-primitive values, whose jsonPrimitive access throws.
     */
    private fun JsonObject.str(k: String): String =
        try { this[k]?.jsonPrimitive?.content ?: "" } catch (_: Throwable) { "" }
}
