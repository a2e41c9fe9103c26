/*
 * Runs the app's top-level navigation as a state machine over Screen values, keeping the Xtream
 * client, account, tenant config, pending notice and Browse section in remembered Compose state.
 * Splash loads the tenant config and then moves to Login. A successful login fills client and
 * account and opens Browse, which can open Play and return. While a user is signed in, a loop
 * reports to DeviceGuard every minute and forces Login with a notice when the report disallows the
 * user or asks for sign-out.
 */
package live.xproject.xplaywin.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.xproject.xplaywin.AppInfo
import live.xproject.xplaywin.net.Account
import live.xproject.xplaywin.net.ConfigClient
import live.xproject.xplaywin.net.DeviceGuard
import live.xproject.xplaywin.net.RemoteConfig
import live.xproject.xplaywin.net.Xtream
import live.xproject.xplaywin.store.Prefs

@Composable
fun App() {
    var xt by remember { mutableStateOf<Xtream?>(null) }
    var account by remember { mutableStateOf<Account?>(null) }
    var screen by remember { mutableStateOf<Screen>(Screen.Splash) }
    var config by remember { mutableStateOf<RemoteConfig?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Browse tab index, passed back as initialSection so returning from Play restores the same
    // tab; reset to 0 only on explicit logout.
    var section by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when App enters composition.
    LaunchedEffect(Unit) { DeviceGuard.installPing() }

    // Keep the device-guard's notion of the signed-in user and heartbeat-check
    // sign-out on the server. Re-runs whenever the user signs in/out.
    val signedInUser = xt?.username ?: ""
    // The empty onDispose leaves currentUser at its last value until the key changes and the
    // effect sets the new one.
    DisposableEffect(signedInUser) {
        DeviceGuard.currentUser = signedInUser
        onDispose { }
    }
    // Keying on the username cancels and restarts this loop on every sign-in or sign-out; a blank
    // name starts no loop.
    LaunchedEffect(signedInUser) {
        if (signedInUser.isBlank()) return@LaunchedEffect
        var first = true
        while (isActive) {
            // The first pass after sign-in sends "login", every later pass sends "check".
            val v = DeviceGuard.report(signedInUser, if (first) "login" else "check")
            first = false
            if (!v.allowed || v.signout) {
                // Nulling xt turns signedInUser blank, which cancels this effect; the break also
                // ends the loop at once.
                xt = null; account = null; Prefs.clear()
                notice = v.reason.ifBlank { "You have been signed out." }
                screen = Screen.Login
                break
            }
            // Waits one minute between reports; the delay is cancellable, so leaving sign-in stops
            // the loop here.
            delay(60_000)
        }
    }

    XPlayTheme {
        Surface(color = XBg) {
            when (val s = screen) {
                Screen.Splash -> SplashScreen(
                    onDone = {
                        scope.launch {
                            // A null config, meaning no tenant or no servers, still moves on to
                            // Login.
                            config = loadConfig()
                            screen = Screen.Login
                        }
                    },
                )
                Screen.Login -> LoginScreen(
                    config = config,
                    notice = notice,
                    onNoticeShown = { notice = null },
                    onLoggedIn = { client, acc -> xt = client; account = acc; screen = Screen.Browse },
                    onTenantEntered = { code -> Prefs.tenant = code; scope.launch { config = loadConfig() } },
                )
                // Browse is reached only from onLoggedIn, which sets xt and account. Every path
                // that nulls them also leaves Browse in the same callback, so the !! below hold.
                Screen.Browse -> BrowseScreen(
                    client = xt!!,
                    account = account!!,
                    onPlay = { url, title, live -> screen = Screen.Play(url, title, live) },
                    onLogout = {
                        val u = xt?.username ?: ""
                        scope.launch { DeviceGuard.signalLogout(u) }
                        xt = null; account = null; section = 0
                        Prefs.signOut()
                        screen = Screen.Login
                    },
                    initialSection = section,
                    onSectionChange = { section = it },
                )
                is Screen.Play -> PlayerScreen(
                    url = s.url,
                    title = s.title,
                    live = s.live,
                    onBack = { screen = Screen.Browse },
                )
            }
        }
    }
}

/** Bind the app to the tenant from build config (or the saved one) and load its branding. */
private suspend fun loadConfig(): RemoteConfig? {
    // A build pinned to a specific tenant always re-binds to its bundled code.
    val bundled = AppInfo.bundledTenant()
    // For example, with a bundled code "abc" and a saved "xyz", the saved tenant becomes "abc".
    if (bundled.isNotEmpty() && bundled != Prefs.tenant) Prefs.tenant = bundled
    val code = Prefs.tenant
    // With no tenant there is no network call, and the caller gets null.
    if (code.isEmpty()) return null
    val c = ConfigClient.load(code)
    // A config without servers counts as a failure, so the existing branding stays in place.
    if (c == null || !c.hasServers) return null
    Prefs.brandName = c.appName
    Prefs.brandAccent = c.accent        // persist + live theme
    setBrandAccent(c.accent)
    // Apply the tenant palette and persist it.
    setBrandPalette(c.cBg, c.cSurface, c.cSurface2, c.cText, c.cMuted)
    // Stored as five values joined by "|", in the order bg, surface, surface2, text, muted.
    Prefs.brandPalette = listOf(c.cBg, c.cSurface, c.cSurface2, c.cText, c.cMuted).joinToString("|")
    return c
}
