/*
 * Shows a remote image filling a surface-colored box, with a muted image icon until a bitmap
 * exists. NetworkImage seeds its state from the URL-keyed cache, then load fetches on the IO
 * dispatcher, decodes and caches.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import live.xproject.xplaywin.AppInfo

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jetbrains.skia.Image

/** Asynchronous thumbnail/logo loader backed by an in-memory cache. */
private val imgHttp = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
/**
 * Keyed by exact URL string; entries are only ever added, so a decoded bitmap is reused for the
 * rest of the process.
 */
private val cache = ConcurrentHashMap<String, ImageBitmap>()

private suspend fun load(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    cache[url]?.let { return@withContext it }
    // Any network or decode exception becomes null and nothing is cached, so a later call retries.
    runCatching {
        val req = Request.Builder().url(url).header("User-Agent", AppInfo.userAgent).build()
        imgHttp.newCall(req).execute().use { r ->
            val bytes = r.body?.bytes() ?: return@use null
            val bmp = Image.makeFromEncoded(bytes).toComposeImageBitmap()
            cache[url] = bmp
            bmp
        }
    }.getOrNull()
}

@Composable
fun NetworkImage(url: String, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop) {
    // Keyed on url so a new URL resets the state; a cached bitmap shows at once without the icon.
    val bmp = remember(url) { mutableStateOf(cache[url]) }
    // Blank URLs never load and keep the placeholder; a null result also leaves it.
    LaunchedEffect(url) { if (url.isNotBlank() && bmp.value == null) bmp.value = load(url) }
    Box(modifier.background(XSurface2), contentAlignment = Alignment.Center) {
        val b = bmp.value
        if (b != null) Image(b, null, Modifier.fillMaxSize(), contentScale = scale)
        else Icon(Icons.Rounded.Image, null, tint = XMuted)
    }
}
