/*
 * Checks the Xtream client against TestServer: login outcomes and their messages, episode order
 * from both JSON shapes, decoding of lists, entities and numbers, and how stream urls are built.
 * refusal makes every request get one body and status; info builds a user_info reply with a fixed
 * server time, so expiry is judged at that time.
 */
package live.xproject.xplaywin.net

import kotlinx.coroutines.runBlocking
import live.xproject.xplaywin.TestServer
import live.xproject.xplaywin.providerRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class XtreamTest {
    /**
     * Returns what login throws; if login succeeds, the returned error says signed in, which fails
     * the caller's check.
     */
    private fun refusal(body: String, code: Int = 200): Throwable = TestServer().use { s ->
        s.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                okhttp3.mockwebserver.MockResponse().setResponseCode(code).setBody(body)
        }
        try { runBlocking { Xtream(s.url, "u", "p").login() }; fail("signed in"); error("") } catch (t: Throwable) { t }
    }

    /**
     * exp is sent as text; the server time is 1700000000.
     */
    private fun info(status: String, exp: String = "4102444800", auth: Int = 1) =
        """{"user_info":{"auth":$auth,"status":"$status","exp_date":"$exp"},"server_info":{"timestamp_now":1700000000}}"""

    @Test fun `login returns the account`() = TestServer(*providerRoutes()).use { s ->
        val acc = runBlocking { Xtream(s.url.removePrefix("http://") + "/", "u", "p").login() }
        // The text exp_date becomes a number and is_trial 1 reads as true.
        assertEquals(Account("Active", 4102444800, "1", "3", true), acc)
        // Login makes exactly one request.
        assertTrue(s.seen.single().startsWith("/player_api.php?username=u&password=p"))
    }

    @Test fun `each refusal says its own message`() {
        assertEquals(WRONG_LOGIN, refusal(info("Active", auth = 0)).message)
        // A reply without user_info is a wrong login.
        assertEquals(WRONG_LOGIN, refusal("""{"server_info":{}}""").message)
        // The server's clock decides: expired at its time even though the device's clock is later.
        assertEquals(EXPIRED, refusal(info("Active", exp = "1699999999")).message)
        assertEquals(DISABLED, refusal(info("Disabled")).message)
        // Banned with an old expiry still reports BANNED, so status is checked before expiry.
        assertEquals(BANNED, refusal(info("Banned", exp = "1")).message)
        assertEquals(UNREADABLE, refusal("<html>busy</html>").message)
        // A 503 with an empty body is unreachable, not unreadable.
        assertEquals(UNREACHABLE, refusal("", code = 503).message)
        assertTrue(refusal(info("Disabled")) is LineRefused)
        assertTrue(refusal("", code = 503) is ServerUnreachable)
    }

    @Test fun `an unlimited line and a line valid at the server's time are accepted`() {
        // Empty, 0 and null count as unlimited; 1700000001 is one second after the server time.
        for (exp in listOf("", "0", "null", "1700000001")) {
            TestServer("player_api" to info("Active", exp)).use { s ->
                runBlocking { Xtream(s.url, "u", "p").login() }
            }
        }
    }

    @Test fun `a dead server is unreachable`() {
        // use closes the server before login, so nothing listens at the url.
        val url = TestServer().use { it.url }
        try { runBlocking { Xtream(url, "u", "p").login() }; fail() } catch (e: ServerUnreachable) {
            assertEquals(UNREACHABLE, e.message)
        }
    }

    @Test fun `episodes come in season and episode order from either shape`() {
        TestServer(*providerRoutes()).use { s ->
            val eps = runBlocking { Xtream(s.url, "u", "p").episodes(7) }
            // Seasons arrive as 2 then 1, and episode 2 before 1; sorting gives 811, 812, 902.
            assertEquals(listOf("811", "812", "902"), eps.map { it.id })
            // With no extension given, an episode gets mp4.
            assertEquals(Episode("811", "First", "mp4", 1, 1), eps[0])
        }
        // Array shape with text numbers: the title comes from info.name with entities decoded, and
        // a missing title becomes Episode.
        TestServer("get_series_info" to """{"episodes":[[{"id":"b","season":"2","episode_num":"1",
            "info":{"name":"Caf&eacute;"}}],[{"id":"a","season":"1","episode_num":"3","container_extension":"mkv"}]]}""").use { s ->
            val eps = runBlocking { Xtream(s.url, "u", "p").episodes(7) }
            assertEquals(listOf(Episode("a", "Episode", "mkv", 1, 3), Episode("b", "Café", "mp4", 2, 1)), eps)
        }
        // Episodes that are neither object nor array give an empty list.
        TestServer("get_series_info" to """{"episodes":"none"}""").use { s ->
            assertEquals(emptyList<Episode>(), runBlocking { Xtream(s.url, "u", "p").episodes(7) })
        }
    }

    @Test fun `lists are decoded and stream urls carry the encoded credentials`() =
        TestServer(*providerRoutes()).use { s ->
            val xt = Xtream(s.url, "u", "p")
            // &amp; in names is decoded.
            assertEquals(listOf(Category("1", "News & Weather"), Category("2", "Sports")), runBlocking { xt.liveCategories() })
            val m = runBlocking { xt.vodStreams() }.single()
            assertEquals("Café Night", m.name)
            val odd = Xtream("host:8080/", "a b", "p&q")
            assertEquals("http://host:8080/live/a+b/p%26q/11.ts", odd.liveUrl(11))
            // The movie url takes the movie's extension, here mkv.
            assertEquals("http://host:8080/movie/a+b/p%26q/21.mkv", odd.movieUrl(m))
            // An https base keeps its scheme.
            assertEquals("https://h/series/a+b/p%26q/9.mp4", Xtream("https://h", "a b", "p&q").episodeUrl(Episode("9", "", "mp4", 1, 1)))
        }

    @Test fun `entities and numbers are read leniently`() {
        // &AMP; decodes whatever its case; unknown names and a lone surrogate code point stay as
        // written.
        assertEquals("Tom & Jerry's é’ &bogus; &#xD800; plain", decodeEntities("Tom &AMP; Jerry&#039;s &#xE9;&#8217; &bogus; &#xD800; plain"))
        val o = kotlinx.serialization.json.Json.parseToJsonElement("""{"a":"12.7","b":"abc","c":"1e3","d":5,"e":null,"f":{}}""")
            as kotlinx.serialization.json.JsonObject
        // 12.7 gives 12, abc 0, 1e3 1000; null, an object and a missing key give 0.
        assertEquals(listOf(12, 0, 1000, 5, 0, 0, 0), listOf("a", "b", "c", "d", "e", "f", "g").map { o.i(it) })
        // A null value reads as an empty string.
        assertEquals("", o.s("e"))
    }
}
