/*
 * Checks ConfigClient, DeviceGuard and UpdateCheck against a TestServer. Each test points
 * xplay.platform at the server for its block, and reset() clears it after every test.
 */
package live.xproject.xplaywin.net

import kotlinx.coroutines.runBlocking
import live.xproject.xplaywin.TestServer
import live.xproject.xplaywin.store.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The clients of the maker's platform, pointed at a local server through xplay.platform. */
class PlatformTest {
    /**
     * The property is set after the server has started, because it needs the url.
     */
    private fun <T> platform(vararg routes: Pair<String, String>, block: (TestServer) -> T): T =
        TestServer(*routes).use { s ->
            System.setProperty("xplay.platform", s.url)
            block(s)
        }

    @After fun reset() { System.clearProperty("xplay.platform") }

    @Test fun `config lists the primary portal first and reads the branding`() = platform(
        "config.php?t=shop1" to """{"app_name":"Shop TV","accent":"#112233","c_bg":"#000000","trial_expired":"1",
            "portals":[{"name":"","url":" http://b "},{"name":"A","url":"http://a"},{"url":""},"broken",{"name":"C","url":"http://c"}],
            "primary_portal":"http://a"}""",
    ) {
        // Only the route t=shop1 answers, so the spaces around the tenant are trimmed before the
        // request.
        val c = runBlocking { ConfigClient.load(" shop1 ") }!!
        assertEquals("Shop TV", c.appName)
        assertEquals("#112233", c.accent)
        assertEquals("#000000", c.cBg)
        assertTrue(c.expired)
        // A malformed entry stops the list; the ones before it stay; the listed primary is not doubled.
        assertEquals(listOf(Portal("Server", "http://b"), Portal("A", "http://a")), c.portals)
    }

    @Test fun `an unlisted primary portal is put first and expired needs true or 1`() = platform(
        "t=one" to """{"primary_portal":"http://p","portals":[{"name":"A","url":"http://a"}],"trial_expired":"yes"}""",
        "t=bad" to "not json",
    ) {
        val c = runBlocking { ConfigClient.load("one") }!!
        // An unlisted primary is named Main and put ahead of the listed portals.
        assertEquals(listOf(Portal("Main", "http://p"), Portal("A", "http://a")), c.portals)
        assertFalse(c.expired)
        // With no app_name the name falls back to XPlay.
        assertEquals("XPlay", c.appName)
        // A body that is not JSON and an unknown tenant, answered with 404, both give null.
        assertNull(runBlocking { ConfigClient.load("bad") })
        assertNull(runBlocking { ConfigClient.load("unknown") })
    }

    @Test fun `session reports carry the device and follow the verdict`() = platform(
        "u=ok" to """{"allowed":true}""",
        "u=no" to """{"allowed":false,"reason":"Too many devices"}""",
        "u=out1" to """{"allowed":true,"signout":1,"reason":"Signed out by the provider"}""",
        "u=outt" to """{"signout":true}""",
        "u=junk" to "<html>",
    ) { s ->
        Prefs.tenant = "Shop-1"
        assertEquals(DeviceGuard.Verdict(), runBlocking { DeviceGuard.report("ok", "login") })
        val q = s.seen.last()
        // The query carries the user, the device id and the cleaned tenant: Shop-1 is sent as
        // shop1.
        assertTrue(q, q.startsWith("/api/session.php?u=ok&d=${Prefs.deviceId}&t=shop1&v=1.0.9&m="))
        assertTrue(q, q.endsWith("&p=windows&hb=60&a=login"))
        assertEquals(DeviceGuard.Verdict(false, false, "Too many devices"), runBlocking { DeviceGuard.report("no", "check") })
        // signout 1 counts as true, as does signout true below.
        assertEquals(DeviceGuard.Verdict(true, true, "Signed out by the provider"), runBlocking { DeviceGuard.report("out1", "check") })
        assertTrue(runBlocking { DeviceGuard.report("outt", "check") }.signout)
        // Any failure lets the viewer go on.
        assertEquals(DeviceGuard.Verdict(), runBlocking { DeviceGuard.report("junk", "check") })
        // No route matches, so the 404 also gives the default verdict.
        assertEquals(DeviceGuard.Verdict(), runBlocking { DeviceGuard.report("missing", "check") })
        val seen = s.seen.size
        // Of the four calls from here on, only pause and logout for ok send requests; blank users
        // send nothing.
        assertEquals(DeviceGuard.Verdict(), runBlocking { DeviceGuard.report(" ", "check") })
        runBlocking { DeviceGuard.pause("ok"); DeviceGuard.signalLogout("ok"); DeviceGuard.pause("") }
        assertEquals(seen + 2, s.seen.size)
        assertTrue(s.seen[seen].endsWith("&t=shop1&a=pause"))
        assertTrue(s.seen[seen + 1].endsWith("&t=shop1&a=logout"))
        Prefs.tenant = ""
        // Nothing is expected to listen on port 1, so the connection fails and the default verdict
        // comes back.
        System.setProperty("xplay.platform", "http://127.0.0.1:1")
        assertEquals(DeviceGuard.Verdict(), runBlocking { DeviceGuard.report("ok", "check") })
    }

    /**
     * nextCheckAt is private; this returns how many milliseconds remain until the next check.
     */
    private fun nextCheckIn(): Long {
        val f = UpdateCheck::class.java.getDeclaredField("nextCheckAt").apply { isAccessible = true }
        return f.getLong(UpdateCheck) - System.currentTimeMillis()
    }

    /**
     * Zero makes the next latest() call ask the server.
     */
    private fun due() = UpdateCheck::class.java.getDeclaredField("nextCheckAt").apply { isAccessible = true }
        .setLong(UpdateCheck, 0L)

    @Test fun `an update needs a newer code and a url, and a failure clears it and retries sooner`() = platform(
        "version.php?edition=windows" to """{"versionCode":"110","versionName":"1.1.0","url":"http://dl","notes":"New"}""",
    ) { s ->
        due()
        assertEquals(AppUpdate("1.1.0", 110, "http://dl", "New"), runBlocking { UpdateCheck.latest() })
        // After a success the next check is more than 5 hours away.
        assertTrue(nextCheckIn() > 5 * 60 * 60 * 1000)
        // Within the window the answer is kept without asking again.
        s.routes.clear()
        // With no routes the server would answer 404, so getting 110 shows the answer was kept.
        assertEquals(110, runBlocking { UpdateCheck.latest() }?.code)
        due()
        assertNull(runBlocking { UpdateCheck.latest() })
        // A failure clears the kept update and retries within 5 minutes.
        assertTrue(nextCheckIn() in 1..5 * 60 * 1000)
        // Code 109 is refused while 110 was accepted, and a newer code with an empty url is
        // refused too.
        for (body in listOf("""{"versionCode":109,"url":"http://dl"}""", """{"versionCode":200,"url":""}""")) {
            s.routes["version.php"] = body
            due()
            assertNull(runBlocking { UpdateCheck.latest() })
        }
    }
}
