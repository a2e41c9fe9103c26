/*
 * Plays one media URL in a desktop Compose screen by embedding the VlcController's Swing video
 * surface and drawing a top bar and playback controls around it. On first composition the
 * controller gets the starting volume and then the URL. A coroutine then copies the playing flag,
 * time and length into Compose state every 500 ms. The buttons and sliders call controller methods
 * directly and update that state. If the controller reports it is not available, the surface is
 * replaced by an error panel, and neither effect calls the controller.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import javax.swing.JComponent
import kotlinx.coroutines.delay
import live.xproject.xplaywin.player.VlcController

/** Toggles fullscreen on the player window. No-op by default. */
val LocalFullscreen = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Each state variable is held with remember, so it lasts across recompositions but is reset when
 * the screen leaves composition and comes back.
 */
@Composable
fun PlayerScreen(url: String, title: String, live: Boolean, onBack: () -> Unit) {
    // One controller is kept for the life of this screen, so the effects, the surface factory and
    // every control act on the same player.
    val controller = remember { VlcController() }
    var playing by remember { mutableStateOf(true) }
    var volume by remember { mutableStateOf(100f) }
    var muted by remember { mutableStateOf(false) }
    var pos by remember { mutableStateOf(0f) }
    var timeMs by remember { mutableStateOf(0L) }
    var lenMs by remember { mutableStateOf(0L) }
    var dragging by remember { mutableStateOf(false) }
    val fullscreen = LocalFullscreen.current

    // The Unit key makes this run once per entry into composition. Volume is set before play so
    // playback starts at the current slider level. The value returned by PlayerScreenOnDispose is
    // what Compose runs when the screen is removed.
    DisposableEffect(Unit) {
        if (controller.available) {
            controller.setVolume(volume.toInt())
            controller.play(url)
        }
        PlayerScreenOnDispose(controller)
    }

    // The loop runs until the screen leaves composition, which cancels the coroutine inside delay.
    // Playing, time and length are refreshed here even after a button has already changed them
    // locally.
    LaunchedEffect(controller) {
        while (true) {
            if (controller.available) {
                playing = controller.isPlaying()
                timeMs = controller.time()
                lenMs = controller.length()
                // While the user drags, pos is left alone so the thumb does not jump back. For
                // example, timeMs 30000 and lenMs 120000 give pos 0.25. The guard on lenMs avoids
                // dividing by zero before the length is known.
                if (!dragging && lenMs > 0) pos = (timeMs.toFloat() / lenMs).coerceIn(0f, 1f)
            }
            delay(500)
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF0B0F14)).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The player is stopped before onBack so no audio keeps playing once the screen is
            // left.
            IconButton(onClick = { controller.stop(); onBack() }) {
                Icon(Icons.Rounded.ArrowBack, "Back", tint = XText)
            }
            Spacer(Modifier.width(4.dp))
            Text(title, color = XText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
            if (live) {
                Row(
                    Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFE53935)).padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(Color.White))
                    Spacer(Modifier.width(5.dp))
                    Text("LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // VLC video surface
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (controller.available) {
                // The factory runs when the panel is created and casts the controller's surface to
                // a Swing component to host the video.
                SwingPanel(
                    modifier = Modifier.fillMaxSize(),
                    background = Color.Black,
                    factory = { controller.surface() as JComponent },
                )
            } else {
                NoEngine()
            }
        }

        // Controls
        Column(Modifier.fillMaxWidth().background(Color(0xFF0B0F14)).padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The seek row is hidden for live streams and while lenMs is still 0, for example
            // before the first poll reports a length.
            if (!live && lenMs > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(fmt(timeMs), color = XMuted, fontSize = 12.sp)
                    // Its value is a fraction from 0 to 1 of the length, not a time in
                    // milliseconds.
                    Slider(
                        value = pos,
                        onValueChange = { dragging = true; pos = it },
                        onValueChangeFinished = { controller.seekTo(pos); dragging = false },
                        modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                        colors = SliderDefaults.colors(thumbColor = XBlue, activeTrackColor = XBlue, inactiveTrackColor = XSurface2),
                    )
                    Text(fmt(lenMs), color = XMuted, fontSize = 12.sp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon flips at once. The next poll then replaces playing with the
                // controller's real state.
                IconButton(onClick = { controller.togglePause(); playing = !playing }) {
                    Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Play/Pause", tint = XText, modifier = Modifier.size(30.dp))
                }
                IconButton(onClick = { controller.stop(); onBack() }) {
                    Icon(Icons.Rounded.Stop, "Stop", tint = XText)
                }
                Spacer(Modifier.width(8.dp))
                // Muted is flipped first so the new value is the one sent to the controller.
                IconButton(onClick = { muted = !muted; controller.setMute(muted) }) {
                    Icon(if (muted) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp, "Mute", tint = XText)
                }
                Slider(
                    value = volume,
                    onValueChange = { volume = it; muted = false; controller.setMute(false); controller.setVolume(it.toInt()) },
                    valueRange = 0f..100f,
                    modifier = Modifier.width(140.dp),
                    colors = SliderDefaults.colors(thumbColor = XBlue, activeTrackColor = XBlue, inactiveTrackColor = XSurface2),
                )
                Spacer(Modifier.weight(1f))
                // Without a provider for LocalFullscreen, this button does nothing.
                IconButton(onClick = fullscreen) {
                    Icon(Icons.Rounded.Fullscreen, "Fullscreen", tint = XText)
                }
            }
        }
    }
}

@Composable
private fun NoEngine() {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.Warning, null, tint = XWarn, modifier = Modifier.size(46.dp))
        Spacer(Modifier.height(12.dp))
        Text("Media engine could not start", color = XText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "The bundled libVLC engine failed to load on this system. Please reopen XPlay,\nor reinstall it. If it keeps happening, contact support.",
            color = XMuted, fontSize = 13.sp,
        )
    }
}

/**
 * Formats milliseconds as m:ss, or as h:mm:ss once an hour is reached. For example, 65000 gives
 * "1:05" and 3725000 gives "1:02:05".
 */
private fun fmt(ms: Long): String {
    // Zero and negative values, such as an unknown time, show as "0:00".
    if (ms <= 0) return "0:00"
    val s = ms / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
