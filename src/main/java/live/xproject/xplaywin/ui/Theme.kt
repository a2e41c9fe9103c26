package live.xproject.xplaywin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Mutable brand palette: each X* returns the override if one was set via
// setBrandPalette(), otherwise the built-in default. Backed by Compose state so
// a palette change recomposes the UI.
private var bgState: Color? by mutableStateOf<Color?>(null)
private var surfaceState: Color? by mutableStateOf<Color?>(null)
private var surface2State: Color? by mutableStateOf<Color?>(null)
private var textState: Color? by mutableStateOf<Color?>(null)
private var mutedState: Color? by mutableStateOf<Color?>(null)

val XBg: Color get() = bgState ?: Color(0xFF0B0F14)
val XSurface: Color get() = surfaceState ?: Color(0xFF161B22)
val XSurface2: Color get() = surface2State ?: Color(0xFF1E2530)
val XText: Color get() = textState ?: Color(0xFFE8EDF2)
val XMuted: Color get() = mutedState ?: Color(0xFF8A94A6)
// Fixed colours, not affected by the brand palette.
val XBlueDeep = Color(0xFF1E88E5)
val XGood = Color(0xFF3DDC97)
val XWarn = Color(0xFFFFB020)

/**
 * Each slot is set independently. A null, blank or invalid value clears that slot back to its
 * default, unlike setBrandAccent, which keeps the current accent on invalid input.
 */
fun setBrandPalette(bg: String?, surface: String?, surface2: String?, text: String?, muted: String?) {
    bgState = parseHexColor(bg)
    surfaceState = parseHexColor(surface)
    surface2State = parseHexColor(surface2)
    textState = parseHexColor(text)
    mutedState = parseHexColor(muted)
}

// Default accent, used unless overridden via setBrandAccent().
private val DEFAULT_ACCENT = Color(0xFF3AD1FF)
private var accentState: Color? by mutableStateOf<Color?>(null)

val XBlue: Color get() = accentState ?: DEFAULT_ACCENT

// Legibility: content drawn ON top of the accent (e.g. text/icon inside an
// accent button). Picks dark content for light accents and white for dark ones
// based on the accent's perceived luminance.
val XOnAccent: Color get() {
    val c = XBlue
    // Example: default accent 3AD1FF gives 0.299*0.227 + 0.587*0.820 + 0.114*1.0 ≈ 0.66, so it
    // gets dark content.
    val lum = 0.299 * c.red + 0.587 * c.green + 0.114 * c.blue
    return if (lum > 0.6) Color(0xFF04222E) else Color.White
}

/** Apply a `#RRGGBB` brand accent. A missing or blank value reverts to the
 *  default accent; any other invalid value keeps the current accent. */
fun setBrandAccent(hex: String?) {
    val h = hex?.trim()?.removePrefix("#") ?: ""
    // Three-digit shorthand and eight-digit ARGB fail this length check.
    if (h.length != 6) {
        if (hex.isNullOrBlank()) accentState = null
        return
    }
    // Forces opaque alpha: "3AD1FF" becomes 0xFF3AD1FF. Non-hex digits leave the accent unchanged.
    h.toLongOrNull(16)?.let { accentState = Color(0xFF000000 or it) }
}

private fun parseHexColor(hex: String?): Color? {
    val h = hex?.trim()?.removePrefix("#") ?: ""
    if (h.length != 6) return null
    // A six-character but non-hex value yields null, so the default applies.
    return h.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}

// The colour scheme is rebuilt on every composition so it reflects the current
// palette state; when that state changes the theme re-applies live.
@Composable
fun XPlayTheme(content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = XBlue,
        onPrimary = XOnAccent,
        secondary = XBlueDeep,
        background = XBg,
        onBackground = XText,
        surface = XSurface,
        onSurface = XText,
        surfaceVariant = XSurface2,
        onSurfaceVariant = XMuted,
        error = Color(0xFFFF6B6B),
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
