/*
 * Composes a one-shot launch splash in which three remembered Animatable values drive the emblem's
 * fade and growth and the progress bar's fill. Each animation runs in its own LaunchedEffect keyed
 * on Unit, so they start together, run once, and are cancelled if the splash leaves the
 * composition. Only the progress effect calls onDone, so the bar alone sets how long the splash
 * lasts.
 */
package live.xproject.xplaywin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import live.xproject.xplaywin.AppInfo
import live.xproject.xplaywin.store.Prefs

/**
 * Animated splash shown on launch. The logo fades and scales in while the brand name appears
 * beneath it; a progress bar fills over 2.4s, after which [onDone] is called.
 */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    // The emblem and the brand row share this alpha, so they fade in together from fully
    // transparent.
    val logoAlpha = remember { Animatable(0f) }
    // The emblem grows from 82% to full size, for example 148dp × 0.82 ≈ 121dp at the first frame.
    val logoScale = remember { Animatable(0.82f) }
    val progress = remember { Animatable(0f) }

    LaunchedEffect(Unit) { logoAlpha.animateTo(1f, tween(600, easing = LinearEasing)) }
    LaunchedEffect(Unit) { logoScale.animateTo(1f, tween(700)) }
    // The steps run in order, so onDone fires about 2400 + 120 = 2520 ms after launch; if the
    // effect is cancelled first, onDone is never called.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(2400, easing = LinearEasing))
        // This short hold keeps the full bar on screen before the screen is left.
        delay(120)
        onDone()
    }

    Box(Modifier.fillMaxSize().background(XBg), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Brand emblem.
            Image(
                painter = painterResource("xplay_emblem.png"), contentDescription = AppInfo.BRAND,
                modifier = Modifier.size(148.dp).alpha(logoAlpha.value).scale(logoScale.value),
            )

            Spacer(Modifier.height(20.dp))
            // The row takes only the fade, not the scale, so the text stays a fixed size.
            Row(Modifier.alpha(logoAlpha.value), verticalAlignment = Alignment.CenterVertically) {
                // A blank stored brand name falls back to the app's own brand.
                Text(Prefs.brandName.ifBlank { AppInfo.BRAND }, color = XText, fontSize = 34.sp, fontWeight = FontWeight.Black)
                // The leading spaces set the gap after the brand name.
                Text("  for Windows", color = XMuted, fontSize = 16.sp)
            }

            Spacer(Modifier.height(28.dp))
            // The progress lambda reads the animated value at each frame.
            LinearProgressIndicator(
                progress = { progress.value },
                modifier = Modifier.width(200.dp).height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = XBlue, trackColor = XSurface2,
            )
        }
        // This text is aligned by the Box rather than the Column, so it stays pinned to the bottom
        // edge.
        Text(
            "libVLC engine", Modifier.align(Alignment.BottomCenter).padding(bottom = 22.dp),
            color = XMuted, fontSize = 11.sp,
        )
    }
}
