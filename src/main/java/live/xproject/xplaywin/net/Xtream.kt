/*
 * Reads an Xtream Codes provider through its player_api.php JSON endpoints and builds playback
 * URLs from the same portal and credentials. Every request goes through get() on the IO
 * dispatcher, with the URL-encoded username and password in the query string. login() turns each
 * way of failing into one of the message constants above. The catalogue calls go through api(),
 * which turns an unreadable body into JsonNull, so asArray and the lenient accessors s, i and text
 * read it as an empty list or blank fields instead of throwing.
 */
package live.xproject.xplaywin.net

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import live.xproject.xplaywin.AppInfo
import okhttp3.OkHttpClient
import okhttp3.Request

// User-facing error messages, said one way, in one place.
const val UNREACHABLE = "Cannot reach your provider's server right now. " +
    "Your details may be correct. Please try again shortly."
const val UNREADABLE = "Your provider's server answered with something this app could not read. " +
    "Please try again shortly."
const val EXPIRED = "Your line has expired. Contact your provider to renew it."
const val DISABLED = "Your line is disabled. Contact your provider."
const val BANNED = "Your line is banned. Contact your provider."
const val WRONG_LOGIN = "Wrong username or password."
const val LIST_UNREACHABLE = "Your provider's server is not responding right now."

// Lenient accessors for provider JSON: anything missing or of the wrong shape reads as empty.

internal fun asArray(e: JsonElement): List<JsonObject> =
    (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

internal fun asObjectOrNull(e: JsonElement): JsonObject? = e as? JsonObject

private fun JsonObject.prim(key: String): JsonPrimitive? = this[key] as? JsonPrimitive

/**
 * Missing keys and JSON null read as "", and numbers read as their text, so 5 becomes "5"; nested
 * objects and arrays are not primitives and also read as "".
 */
internal fun JsonObject.s(key: String): String =
    (prim(key) ?: return "").let { if (it is JsonNull) "" else it.contentOrNull ?: "" }

/**
 * Provider text destined for the screen, decoded.
 */
internal fun JsonObject.text(key: String): String = decodeEntities(s(key))

// &amp;  &#039;  &#8217;  &#xE9;
private val ENTITY = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});")

/**
 * Values are Unicode code points. Lookup lowercases the name, so "&AMP;" decodes like "&amp;";
 * a capitalised name such as "&Eacute;" gives the uppercase letter.
 */
private val NAMED = mapOf(
    "amp" to 0x26, "lt" to 0x3c, "gt" to 0x3e, "quot" to 0x22, "apos" to 0x27, "nbsp" to 0xa0,
    "eacute" to 0xe9, "egrave" to 0xe8, "agrave" to 0xe0, "ograve" to 0xf2, "ugrave" to 0xf9,
    "igrave" to 0xec, "ccedil" to 0xe7, "uuml" to 0xfc, "ouml" to 0xf6, "auml" to 0xe4,
    "szlig" to 0xdf, "ntilde" to 0xf1,
)

/** An unknown entity survives verbatim, shown rather than destroyed. */
fun decodeEntities(raw: String): String {
    // Text without '&' cannot hold an entity, so the regex pass is skipped.
    if ('&' !in raw) return raw
    // Only the matched entities are replaced; the surrounding text is copied unchanged.
    return ENTITY.replace(raw) { m ->
        val body = m.groupValues[1]
        val code = when {
            // The regex caps hex at 6 digits and decimal at 7, so parsing always fits in an Int.
            // For example, "&#xE9;" gives 0xE9, "é".
            body.startsWith("#x") || body.startsWith("#X") -> body.substring(2).toIntOrNull(16)
            // Decimal form: "&#039;" gives body "#039", parsed as 39, which is "'".
            body.startsWith("#") -> body.substring(1).toIntOrNull()
            else -> NAMED[body.lowercase()]?.let {
                // "&Eacute;" looks up "eacute" (0xE9); its first letter is uppercase and it
                // differs from "EACUTE", so it becomes 0xC9, "É". "&AMP;" equals its own
                // uppercase, so it keeps 0x26.
                if (body[0].isUpperCase() && body != body.uppercase()) Character.toUpperCase(it) else it
            }
        }
        // A lone surrogate such as &#xD800; is not decodable text, so pass it by.
        if (code == null || code <= 0 || code > 0x10FFFF || code in 0xD800..0xDFFF) m.value
        else String(Character.toChars(code))
    }
}

// Accepts integers and decimal strings; anything else reads as 0.
internal fun JsonObject.i(key: String): Int {
    val v = s(key)
    // "12.7" fails toIntOrNull, parses as the double 12.7 and truncates to 12; "", "abc" and a
    // missing key give 0.
    return v.toIntOrNull() ?: v.toDoubleOrNull()?.toInt() ?: 0
}

/**
 * Client for the Xtream Codes player_api.php JSON API and its stream URLs.
 */
class Xtream(rawPortal: String, val username: String, val password: String) {

    /**
     * Normalised once at construction, so every API and stream URL below shares the same base
     * without a trailing slash.
     */
    val portal = normalise(rawPortal)

    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Getters, so each use encodes again; the encoded forms go into both query strings and stream
     * URL paths.
     */
    private val u get() = enc(username); private val p get() = enc(password)

    /**
     * A non-2xx status throws with the code in its message, and a missing body reads as "".
     */
    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).header("User-Agent", AppInfo.userAgent).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
            r.body?.string().orEmpty()
        }
    }

    private suspend fun api(action: String, extra: String = ""): JsonElement {
        // extra is appended verbatim, so callers pass it already starting with "&".
        val body = get("$portal/player_api.php?username=$u&password=$p&action=$action$extra")
        // A body that is not valid JSON yields JsonNull instead of an error
        return runCatching { json.parseToJsonElement(body) }.getOrElse { JsonNull }
    }

    suspend fun login(): Account {
        // Any failure here, whether network or a non-2xx status, is reported as UNREACHABLE.
        val body = runCatching { get("$portal/player_api.php?username=$u&password=$p") }
            .getOrElse { throw ServerUnreachable(UNREACHABLE) }

        // A body that is not a JSON object is reported as UNREADABLE rather than as a login
        // problem.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }
            .getOrElse { throw ServerUnreachable(UNREADABLE) }

        // A reply without a user_info object is read as rejected credentials.
        val info = root["user_info"] as? JsonObject
            ?: throw RuntimeException(WRONG_LOGIN)

        // Determine status: NEVER trust panel "auth" alone.
        val status = info.s("status").trim()
        val exp = info.s("exp_date").trim().toLongOrNull()
        val serverNow = (root["server_info"] as? JsonObject)?.s("timestamp_now")
            ?.trim()?.toLongOrNull()
        // The server's clock is preferred so local clock skew does not decide expiry; the fallback
        // converts milliseconds to epoch seconds to match exp_date.
        val now = if (serverNow != null && serverNow > 0) serverNow else System.currentTimeMillis() / 1000
        val timeExpired = when {
            // With exp 1700000000 and now 1700000001 the line is expired; "0", blank or
            // non-numeric exp_date never expires.
            exp == null || exp <= 0L -> false          // unlimited
            else -> exp < now
        }
        val disabled = status.equals("Disabled", ignoreCase = true)
        val banned   = status.equals("Banned",   ignoreCase = true)

        val auth = info.i("auth") == 1
        // auth is read through i, so 1, "1" and "1.0" all count as authorised.
        if (!auth || disabled || banned || timeExpired) {
            // Checked in order: banned, then disabled, then expired. A status of "Expired" only
            // picks the message when auth was already refused.
            throw LineRefused(when {
                banned   -> BANNED
                disabled -> DISABLED
                timeExpired || status.equals("Expired", ignoreCase = true)
                         -> EXPIRED
                else     -> WRONG_LOGIN
            })
        }
        // Returns the raw status and exp_date; blank connection counts default to "0".
        return Account(info.s("status"), info.s("exp_date").toLongOrNull(),
            info.s("active_cons").ifBlank { "0" },
            info.s("max_connections").ifBlank { "0" },
            info.s("is_trial") == "1")
    }

    // ---- Categories & streams ----
    suspend fun liveCategories() = asArray(api("get_live_categories"))
        .map { Category(it.s("category_id"), it.text("category_name")) }

    /**
     * A null categoryId omits the filter; an unreadable reply gives an empty list.
     */
    suspend fun liveStreams(categoryId: String? = null) =
        asArray(api("get_live_streams", categoryId?.let { "&category_id=$it" } ?: ""))
            .map { Channel(it.i("stream_id"), it.text("name"),
                it.s("stream_icon"), it.s("epg_channel_id"), it.s("category_id")) }

    suspend fun vodCategories() = asArray(api("get_vod_categories"))
        .map { Category(it.s("category_id"), it.text("category_name")) }

    /**
     * The icon falls back to cover, and the container extension falls back to "mp4", which
     * movieUrl uses.
     */
    suspend fun vodStreams(categoryId: String? = null) =
        asArray(api("get_vod_streams", categoryId?.let { "&category_id=$it" } ?: ""))
            .map { Movie(it.i("stream_id"), it.text("name"),
                it.s("stream_icon").ifBlank { it.s("cover") },
                it.s("container_extension").ifBlank { "mp4" }, it.s("rating"), it.s("category_id")) }

    suspend fun seriesCategories() = asArray(api("get_series_categories"))
        .map { Category(it.s("category_id"), it.text("category_name")) }

    suspend fun seriesList(categoryId: String? = null) =
        asArray(api("get_series", categoryId?.let { "&category_id=$it" } ?: ""))
            .map { Series(it.i("series_id"), it.text("name"),
                it.s("cover"), it.s("rating"), it.text("plot"), it.s("category_id")) }

    suspend fun episodes(seriesId: Int): List<Episode> {
        // A reply that is not an object, or has no episodes key, yields no episodes.
        val root = asObjectOrNull(api("get_series_info", "&series_id=$seriesId")) ?: return emptyList()
        val eps = root["episodes"] ?: return emptyList()
        val out = mutableListOf<Episode>()
        // Episodes come either keyed by season or as a list of per-season arrays
        when (eps) {
            is JsonObject ->
                for ((_, v) in eps) asArray(v).forEach { out += toEpisode(it) }
            is JsonArray -> eps.forEach { asArray(it).forEach { e -> out += toEpisode(e) } }
            else -> {}
        }
        // Season first, then episode number; missing numbers read as 0 and sort first.
        return out.sortedWith(compareBy({ it.season }, { it.epNum }))
    }

    private fun toEpisode(e: JsonElement): Episode {
        // asArray only passes JsonObjects in, so jsonObject here does not throw; info is optional.
        val o = e.jsonObject; val info = o["info"]?.let { asObjectOrNull(it) }
        // A blank title falls back to the info name, and to "Episode" when info is absent.
        return Episode(o.s("id"), o.text("title").ifBlank {
                info?.text("name") ?: "Episode" },
            o.s("container_extension").ifBlank { "mp4" },
            o.i("season"), o.i("episode_num"))
    }

    // ---- Stream URLs ----
    fun liveUrl(streamId: Int)  = "$portal/live/$u/$p/$streamId.ts"
    /**
     * The extension comes from the Movie, so the URL names the container the provider reported.
     */
    fun movieUrl(m: Movie)      = "$portal/movie/$u/$p/${m.streamId}.${m.ext}"
    fun episodeUrl(e: Episode)  = "$portal/series/$u/$p/${e.id}.${e.ext}"

    companion object {
        fun normalise(raw: String): String = raw.trim().trimEnd('/').let {
            if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "http://$it"
        }

        /**
         * Form encoding turns spaces into "+" and "&" or "/" into percent escapes, so credentials
         * cannot split the query or the stream path.
         */
        private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    }
}
