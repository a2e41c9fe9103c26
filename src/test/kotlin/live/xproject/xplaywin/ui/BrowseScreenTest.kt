/*
 * Renders BrowseScreen alone against one TestServer that serves the provider routes plus a
 * version.php answer for the update check. The browse helper sets the platform property, supplies
 * a fixed Xtream login and records what the screen hands back: each playback as URL, title and
 * live flag in played, and each section change in sections. Each case starts in a chosen section
 * and checks list contents, the requests seen by the server, and the URLs built for live, movie
 * and episode playback.
 */
package live.xproject.xplaywin.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import live.xproject.xplaywin.TestServer
import live.xproject.xplaywin.net.Account
import live.xproject.xplaywin.net.LIST_UNREACHABLE
import live.xproject.xplaywin.net.UpdateCheck
import live.xproject.xplaywin.net.Xtream
import live.xproject.xplaywin.providerRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class BrowseScreenTest {
    /**
     * One entry per play callback, as stream URL, title and whether it is live.
     */
    private val played = mutableListOf<Triple<String, String, Boolean>>()
    /**
     * Section indexes reported by the screen when the user switches tabs.
     */
    private val sections = mutableListOf<Int>()

    /**
     * The section argument picks the starting tab: 0 live TV, 2 series and 3 settings, judging by
     * what the cases expect to see first.
     */
    private fun browse(section: Int, account: Account = Account(), onLogout: () -> Unit = {},
                       test: ComposeUiTest.(TestServer) -> Unit) = TestServer(*providerRoutes(),
        "version.php?edition=windows" to """{"versionCode":120,"versionName":"1.2.0","url":"http://dl","notes":"Quicker lists"}""",
    ).use { s ->
        System.setProperty("xplay.platform", s.url)
        // Zeroes the private nextCheckAt on the UpdateCheck object so a time left by an earlier
        // case cannot hold back the version.php request.
        UpdateCheck::class.java.getDeclaredField("nextCheckAt").apply { isAccessible = true }.setLong(UpdateCheck, 0L)
        // The property is cleared in finally so a failed assertion does not leave it set for the
        // next case.
        try { runComposeUiTest {
            setContent {
                XPlayTheme {
                    BrowseScreen(Xtream(s.url, "u", "p"), account, { u, t, l -> played += Triple(u, t, l) },
                        onLogout, section) { sections += it }
                }
            }
            test(s)
        } } finally { System.clearProperty("xplay.platform") }
    }

    private fun ComposeUiTest.await(text: String) = waitUntilAtLeastOneExists(hasText(text), 5_000)

    @Test fun `live tv lists channels with logos, filters by category and plays live`() = browse(0) { s ->
        await("World News")
        onNodeWithText("News & Weather").assertExists()
        // Channel logos load lazily, so this waits for the server to record the logo request.
        waitUntil(timeoutMillis = 5_000) { "/logo11.png" in s.seen }
        onNodeWithText("Sports").performClick()
        waitUntilDoesNotExist(hasText("World News"), 5_000)
        onNodeWithText("Goal TV").performClick()
        // Live playback URLs follow /live/user/password/id.ts, and the flag is true only for live
        // channels.
        assertEquals(listOf(Triple("${s.url}/live/u/p/12.ts", "Goal TV", true)), played)
        // Picking a category requests only that category's streams rather than filtering the full
        // list.
        assertTrue(s.seen.any { it.endsWith("action=get_live_streams&category_id=2") })
    }

    @Test fun `movies show posters and play as not live`() = browse(0) { s ->
        onNodeWithText("Movies").performClick()
        await("Café Night")
        onNodeWithText("7.1").assertExists()
        onNodeWithText("Café Night").performClick()
        assertEquals(listOf(Triple("${s.url}/movie/u/p/21.mkv", "Café Night", false)), played)
        // Switching to Movies is reported once, as section 1.
        assertEquals(listOf(1), sections)
    }

    @Test fun `a series opens its episodes in season order and plays one`() = browse(2) { s ->
        await("Office Hours")
        onNodeWithText("Office Hours").performClick()
        await("A plot.")
        await("S01E01")
        // Each matching node's text list is joined with ", ", so an episode row reads as code then
        // title.
        val codes = onAllNodesWithText("S0", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        // Season 2 follows both season 1 episodes, so the list is sorted by season and then by
        // episode.
        assertEquals(listOf("S01E01, First", "S01E02, Second", "S02E01, Later"), codes)
        onNodeWithText("Second").performClick()
        assertEquals(listOf(Triple("${s.url}/series/u/p/812.mp4", "Second", false)), played)
        onNodeWithContentDescriptionBack()
        waitUntilDoesNotExist(hasText("A plot."), 5_000)
    }

    private fun ComposeUiTest.onNodeWithContentDescriptionBack() =
        onNode(androidx.compose.ui.test.hasContentDescription("Back")).performClick()

    @Test fun `a list that fails to load says so`() = browse(0) { s ->
        s.routes.clear()
        onNodeWithText("Series").performClick()
        await(LIST_UNREACHABLE)
    }

    @Test fun `settings show the account, the update and log out`() {
        var loggedOut = 0
        // The expiry is given in epoch seconds and must show as a plain date; "1" and "3" show as
        // "1 / 3", and true shows as "Yes".
        val account = Account("Active", 4102488000, "1", "3", true)
        browse(3, account, { loggedOut++ }) {
            await("Quicker lists")
            // The current version and the offered 1.2.0 both appear once the update answer from
            // version.php has loaded.
            for (t in listOf("Active", "2100-01-01", "1 / 3", "Yes", "1.0.9", "1.2.0")) onNodeWithText(t).assertExists()
            onNodeWithText("Log out").performClick()
            assertEquals(1, loggedOut)
        }
    }
}
