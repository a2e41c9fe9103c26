/*
 * Builds the one desktop window that hosts App(), starting at 1280 by 800 dp and titled with the
 * saved brand name, or the built-in brand when that is blank. A toggle lambda that changes this
 * window's own state reaches App() through LocalFullscreen, so the player can switch the real
 * window. On close, the device is reported as paused before the application exits.
 */
package live.xproject.xplaywin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.runBlocking
import live.xproject.xplaywin.net.DeviceGuard
import live.xproject.xplaywin.store.Prefs
import live.xproject.xplaywin.ui.App
import live.xproject.xplaywin.ui.LocalFullscreen

/**
 * The application's window. Closing it tells the platform that this device paused before the
 * application exits.
 */
@Composable
fun ApplicationScope.XPlayWin() {
    // The toggle below changes this same state object, so its placement is what fullscreen
    // switches.
    val state = rememberWindowState(size = DpSize(1280.dp, 800.dp))
    // runBlocking holds the close until the pause report returns, so it is sent before
    // exitApplication ends the process.
    Window(
        onCloseRequest = {
            runBlocking { DeviceGuard.pause(DeviceGuard.currentUser) }
            exitApplication()
        },
        state = state,
        title = Prefs.brandName.ifBlank { AppInfo.BRAND },
        icon = painterResource("xplay_emblem.png"),
    ) {
        // The player's fullscreen button switches between fullscreen and windowed.
        val toggle = {
            state.placement = if (state.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating
            else WindowPlacement.Fullscreen
        }
        // Any composable under App() can read the toggle without it being passed down.
        CompositionLocalProvider(LocalFullscreen provides toggle) { App() }
    }
}
