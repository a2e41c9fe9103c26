/*
 * Drives the whole App against two local TestServers: one serves the provider's Xtream routes, the
 * other stands in for the platform and is reached through the xplay.platform system property. A
 * provider code fetches config.php, whose name, accent and palette land in Prefs and in the theme
 * colours XBlue and XBg. Signing in reports to the platform's a=login route, and after the clock
 * moves on, an a=check answer carrying signout returns the window to Login with the given reason
 * and empty credentials. Prefs and the theme colours are global, so reset puts them back after
 * every run.
 */
package live.xproject.xplaywin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import live.xproject.xplaywin.TestServer
import live.xproject.xplaywin.net.DeviceGuard
import live.xproject.xplaywin.providerRoutes
import live.xproject.xplaywin.store.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The whole program in one window: provider code, branding, managed sign-in and the device session. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    /**
     * Prefs, the theme colours and the system property outlive a single Compose run, so each is
     * cleared here to keep one case's branding or sign-in from reaching the next.
     */
    @After fun reset() {
        System.clearProperty("xplay.platform")
        Prefs.tenant = ""; Prefs.brandName = ""; Prefs.brandAccent = ""; Prefs.brandPalette = ""; Prefs.signOut()
        // Both setters take null as "no branding", which puts back the colours the other cases
        // expect.
        setBrandAccent(null); setBrandPalette(null, null, null, null, null)
    }

    @Test fun `a provider code brands the app, and a server sign-out returns to Login with the reason`() =
        TestServer(*providerRoutes()).use { provider ->
            TestServer(
                "config.php?t=shop" to """{"app_name":"Shop TV","accent":"#FF7A45","c_bg":"#101418","c_surface":"#1A2027",
                    "portals":[{"name":"Main","url":"${provider.url}"}]}""",
                "a=login" to """{"allowed":true}""",
                "a=check" to """{"allowed":true,"signout":true,"reason":"Used on another device"}""",
                "ping.php" to "{}",
            ).use { platform ->
                System.setProperty("xplay.platform", platform.url)
                // Starts with no saved sign-in, so App opens on Login rather than on the browser.
                Prefs.signOut()
                runComposeUiTest {
                    setContent { App() }
                    waitUntilAtLeastOneExists(hasText("I have a provider code"), 10_000)
                    onNodeWithText("Server  (host:port)").assertExists()
                    onNodeWithText("I have a provider code").performClick()
                    onNodeWithText("Provider code").performTextInput(" SHOP ")
                    onNodeWithText("Connect").performClick()
                    waitUntilAtLeastOneExists(hasText("Shop TV"), 5_000)
                    onNodeWithText("Server  (host:port)").assertDoesNotExist()
                    // The palette is kept as five pipe-separated slots; config.php gives only c_bg
                    // and c_surface, so the last three are empty.
                    assertEquals(listOf("shop", "Shop TV", "#FF7A45", "#101418|#1A2027|||"),
                        listOf(Prefs.tenant, Prefs.brandName, Prefs.brandAccent, Prefs.brandPalette))
                    assertEquals(Color(0xFFFF7A45), XBlue)
                    assertEquals(Color(0xFF101418), XBg)

                    onNodeWithText("Username").performTextInput("u")
                    onNodeWithText("Password").performTextInput("p")
                    onNodeWithText("Log in").performClick()
                    waitUntilAtLeastOneExists(hasText("Live TV"), 10_000)
                    // The login report is sent in the background, so this waits for it instead of
                    // assuming it has already arrived.
                    waitUntil(timeoutMillis = 5_000) { platform.seen.any { "a=login" in it } }
                    assertEquals("u", DeviceGuard.currentUser)
                    // Moves the test clock past a minute so the timed session check runs; the
                    // platform answers a=check with signout and a reason.
                    mainClock.advanceTimeBy(61_000)
                    waitUntilAtLeastOneExists(hasText("Used on another device"), 10_000)
                    val report = platform.seen.first { "a=login" in it }
                    // The report carries the user, this install's device id and the tenant, in
                    // that order.
                    assertTrue(report, report.startsWith("/api/session.php?u=u&d=${Prefs.deviceId}&t=shop&"))
                    // A server sign-out wipes the stored username and password as well as
                    // DeviceGuard's user.
                    assertEquals(listOf("", ""), listOf(Prefs.username, Prefs.password))
                    assertEquals("", DeviceGuard.currentUser)
                    assertTrue(platform.seen.any { it.startsWith("/api/ping.php") })
                }
            }
        }
}
