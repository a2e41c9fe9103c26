/*
 * Runs LoginScreen in its two modes: an own server typed by the user, and managed portals taken
 * from a RemoteConfig. The login helper records the Xtream and Account passed to onLoggedIn in
 * signedIn, and submit either waits for an on-screen message or for that callback. Cases check
 * what reaches the TestServers, how input is trimmed and normalised, and what Prefs keeps
 * afterwards. fresh clears the saved sign-in and tenant and turns remember on before each case.
 */
package live.xproject.xplaywin.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import live.xproject.xplaywin.TestServer
import live.xproject.xplaywin.net.Account
import live.xproject.xplaywin.net.BANNED
import live.xproject.xplaywin.net.Portal
import live.xproject.xplaywin.net.RemoteConfig
import live.xproject.xplaywin.net.WRONG_LOGIN
import live.xproject.xplaywin.net.Xtream
import live.xproject.xplaywin.providerRoutes
import live.xproject.xplaywin.store.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class LoginScreenTest {
    /**
     * Stays null until a login succeeds, which is how submit knows it has finished without a
     * message.
     */
    private var signedIn: Pair<Xtream, Account>? = null

    /**
     * Each case expects a blank form and remember switched on; Prefs persists across cases
     * otherwise.
     */
    @Before fun fresh() { Prefs.signOut(); Prefs.tenant = ""; Prefs.remember = true }

    private fun ComposeUiTest.login(config: RemoteConfig? = null) = setContent {
        XPlayTheme { LoginScreen(config, onLoggedIn = { x, a -> signedIn = x to a }, onTenantEntered = {}) }
    }

    private fun ComposeUiTest.type(field: String, text: String) = onNodeWithText(field).performTextInput(text)

    /**
     * A null message means success is expected, so it waits for onLoggedIn instead of for text.
     */
    private fun ComposeUiTest.submit(message: String? = null) {
        onNodeWithText("Log in").performClick()
        if (message != null) waitUntilAtLeastOneExists(hasText(message), 5_000)
        else waitUntil(timeoutMillis = 5_000) { signedIn != null }
    }

    @Test fun `own server - empty fields are refused, a refusal shows its message, then sign in is saved`() =
        TestServer("password=bad" to """{"user_info":{"auth":0}}""", *providerRoutes()).use { s ->
            runComposeUiTest {
                login()
                // Empty fields are rejected locally; the server records no request at all.
                submit("Fill in server, username and password.")
                assertTrue(s.seen.isEmpty())
                type("Server  (host:port)", s.url.removePrefix("http://") + "/")
                type("Username", " u ")
                // The "password=bad" route is listed first, so it answers before the provider
                // routes and returns auth 0.
                type("Password", "bad")
                submit(WRONG_LOGIN)
                // A refused login saves nothing.
                assertEquals("", Prefs.portal)
                onNodeWithText("Password").performTextReplacement("p")
                // The keyboard's done action submits the form just as the Log in button does.
                onNodeWithText("Password").performImeAction()
                waitUntil(timeoutMillis = 5_000) { signedIn != null }
                val (xt, acc) = signedIn!!
                assertEquals(s.url, xt.portal)
                assertEquals("Active", acc.status)
                assertEquals(listOf(s.url, "u", "p"), listOf(Prefs.portal, Prefs.username, Prefs.password))
            }
        }

    @Test fun `remember me pre-fills the saved sign-in, and unticked clears it`() =
        TestServer(*providerRoutes()).use { s ->
            Prefs.portal = s.url; Prefs.username = "u"; Prefs.password = "p"
            runComposeUiTest {
                login()
                onNodeWithText(s.url).assertExists()
                onNodeWithText("u").assertExists()
                // Unticks remember me, the only toggleable node on the form.
                onNode(isToggleable()).performClick()
                submit()
                // With remember off, the portal is still saved but the username and password are
                // cleared.
                assertEquals(listOf(s.url, "", "", false), listOf(Prefs.portal, Prefs.username, Prefs.password, Prefs.remember))
            }
        }

    @Test fun `managed sign-in tries the last portal first, stops at a refusal and skips dead ones`() {
        // The server is closed as soon as its URL is read, so connecting to it fails.
        val dead = TestServer().use { it.url }
        TestServer(*providerRoutes()).use { a ->
            TestServer("player_api" to """{"user_info":{"auth":1,"status":"Banned"}}""").use { b ->
                val config = RemoteConfig(portals = listOf(Portal("Dead", dead), Portal("A", a.url), Portal("B", b.url + "/")), expired = true)
                // The last-used portal is tried first, so B is asked before Dead or A.
                Prefs.portal = b.url
                runComposeUiTest {
                    login(config)
                    onNodeWithText("Server  (host:port)").assertDoesNotExist()
                    onNodeWithText("This service is not active right now. Please contact your provider.").assertExists()
                    // In managed mode the empty-field message asks only for username and password,
                    // since there is no server field.
                    submit("Enter your username and password.")
                    type("Username", "u")
                    type("Password", "p")
                    submit(BANNED)
                    // B's Banned answer ends the attempt: A received nothing and B exactly one
                    // request.
                    assertEquals(listOf(0, 1), listOf(a.seen.size, b.seen.size))
                    // With no last portal the list is tried in order; Dead fails and is skipped,
                    // and A signs in and is saved.
                    Prefs.portal = ""
                    submit()
                    assertEquals(a.url, signedIn!!.first.portal)
                    assertEquals(a.url, Prefs.portal)
                }
            }
        }
    }
}
