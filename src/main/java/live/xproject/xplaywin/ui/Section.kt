/*
 * Enumerates four app sections, each pairing a display label with a rounded Material icon.
 */
package live.xproject.xplaywin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each constant's ordinal and the iteration order of values(), so
 * reordering entries changes both.
 */
enum class Section(val label: String, val icon: ImageVector) {
    LIVE("Live TV", Icons.Rounded.LiveTv),
    MOVIES("Movies", Icons.Rounded.Movie),
    SERIES("Series", Icons.Rounded.Tv),
    SETTINGS("Settings", Icons.Rounded.Settings),
}
