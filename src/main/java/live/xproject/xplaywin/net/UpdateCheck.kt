package live.xproject.xplaywin.net

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import live.xproject.xplaywin.AppInfo
import okhttp3.OkHttpClient
import okhttp3.Request

/** In-app update notification, fed by [AppInfo.versionUrl]. Read-only. */
object UpdateCheck {
    /**
     * Connection failures are not retried silently; one attempt fails fast, and RETRY_IN decides
     * when to try again.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false).build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private const val GOOD_FOR = 6L * 60 * 60 * 1000   // a success holds for 6 h
    private const val RETRY_IN = 5L * 60 * 1000        // a failure retries sooner, not 6 h out

    // `nextCheckAt` says *when* to fetch; `cached` holds the last answer (which may be null:
    // we checked recently and there is nothing new). A failed fetch clears the answer, and
    // persistent failures back off rather than retrying on every call.
    @Volatile private var cached: AppUpdate? = null
    @Volatile private var nextCheckAt = 0L

    suspend fun latest(): AppUpdate? {
        // nextCheckAt starts at 0, so the first call always fetches. Inside the window, the cached
        // answer is returned, including null.
        if (System.currentTimeMillis() < nextCheckAt) return cached
        val result = fetch()
        // A failure clears any earlier update, so nothing is shown until a later fetch succeeds.
        cached = result.getOrNull()
        // For a fetch at t=0, a success next checks at 21,600,000 ms and a failure at 300,000 ms.
        nextCheckAt = System.currentTimeMillis() + if (result.isSuccess) GOOD_FOR else RETRY_IN
        return cached
    }

    private suspend fun fetch(): Result<AppUpdate?> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(AppInfo.versionUrl)
                .header("User-Agent", AppInfo.userAgent).build()
            val body = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("http ${resp.code}")
                resp.body?.string().orEmpty()
            }
            val obj = json.parseToJsonElement(body).jsonObject

            // A missing or non-primitive field reads as "".
            fun str(o: JsonObject, k: String): String =
                runCatching { o[k]?.jsonPrimitive?.content ?: "" }.getOrDefault("")

            // A missing or non-numeric code reads as 0, which never passes the check below.
            val code = str(obj, "versionCode").toIntOrNull() ?: 0
            val url = str(obj, "url")
            if (code > AppInfo.VERSION_CODE && url.isNotEmpty()) {
                AppUpdate(str(obj, "versionName").ifBlank { "newer" }, code, url, str(obj, "notes"))
            } else null
        }
    }

    /** Open the download URL in the default browser. */
    fun open(url: String) {
        // Any failure to open the browser is swallowed, including a malformed URL.
        runCatching {
            if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            ) {
                Desktop.getDesktop().browse(URI(url))
            }
        }
    }
}
