package live.xproject.xplaywin.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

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

internal fun JsonElement.asArray(): List<JsonObject> =
    (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

internal fun JsonElement.asObjectOrNull(): JsonObject? = this as? JsonObject

/**
 * A key holding an object or array yields null here, so it reads as empty.
 */
private fun JsonObject.prim(key: String): JsonPrimitive? = this[key] as? JsonPrimitive

/**
 * JsonNull is itself a JsonPrimitive, and it reads as "" rather than the text "null". Numbers and
 * booleans read as their literal text.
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
 * Values are Unicode code points. Lookup lowercases the name, so "&AMP;" decodes like "&amp;".
 */
private val NAMED = mapOf(
    "amp" to 0x26, "lt" to 0x3c, "gt" to 0x3e, "quot" to 0x22, "apos" to 0x27, "nbsp" to 0xa0,
    "eacute" to 0xe9, "egrave" to 0xe8, "agrave" to 0xe0, "ograve" to 0xf2, "ugrave" to 0xf9,
    "igrave" to 0xec, "ccedil" to 0xe7, "uuml" to 0xfc, "ouml" to 0xf6, "auml" to 0xe4,
    "szlig" to 0xdf, "ntilde" to 0xf1,
)

/** An unknown entity survives verbatim, shown rather than destroyed. */
fun decodeEntities(raw: String): String {
    // Without an '&' there can be no entity, so the input is returned untouched.
    if ('&' !in raw) return raw
    return ENTITY.replace(raw) { m ->
        val body = m.groupValues[1]
        val code = when {
            // The regex caps hex at 6 digits and decimal at 7, so parsing always fits in an Int.
            // For example, "&#xE9;" gives 0xE9, "é".
            body.startsWith("#x") || body.startsWith("#X") -> body.substring(2).toIntOrNull(16)
            body.startsWith("#") -> body.substring(1).toIntOrNull()
            else -> NAMED[body.lowercase()]
        }
        // A lone surrogate such as &#xD800; is not decodable text, so pass it by.
        if (code == null || code <= 0 || code > 0x10FFFF || code in 0xD800..0xDFFF) m.value
        else String(Character.toChars(code))
    }
}

// Accepts integers and decimal strings; anything else reads as 0.
internal fun JsonObject.i(key: String): Int {
    val v = s(key)
    // "12.7" reads as 12, "abc" reads as 0, and "1e3" reads as 1000.
    return v.toIntOrNull() ?: v.toDoubleOrNull()?.toInt() ?: 0
}
