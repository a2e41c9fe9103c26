/*
 * Gives the network tests a local HTTP server and a canned provider API. TestServer starts on a
 * free port when built, records each request path in seen, and answers from the routes map, which
 * a test may change while it runs. providerRoutes is the route set for user u with password p.
 */
package live.xproject.xplaywin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A MockWebServer on 127.0.0.1 answering by path and query from [routes]: the first key that the
 * request's path (with its query) contains wins; anything else is a 404. BASE in an answer stands for
 * the server's own address. Every request is kept.
 */
class TestServer(vararg routes: Pair<String, String>) : AutoCloseable {
    /**
     * Order matters because the first match wins: get_live_streams&category_id=2 comes before
     * get_live_streams, and get_series_info before get_series, which it contains.
     */
    val routes = linkedMapOf(*routes)
    /**
     * Copy-on-write because the dispatcher writes from the server's threads while tests read.
     */
    val seen = java.util.concurrent.CopyOnWriteArrayList<String>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                seen += path
                // routes is read per request, so clearing or replacing entries changes later
                // answers.
                val body = this@TestServer.routes.entries.firstOrNull { path.contains(it.key) }?.value
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(body.replace("BASE", url))
            }
        }
        // Port 0 lets the system pick a free port.
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * The trailing slash is removed, so BASE/logo11.png gets a single slash.
     */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /**
     * After shutdown nothing answers at url; XtreamTest uses that as a dead server.
     */
    override fun close() = server.shutdown()
}

/** The player API of a small provider, for user "u" with password "p". */
fun providerRoutes(userInfo: String = """{"auth":1,"status":"Active","exp_date":"4102444800",
    "active_cons":"1","max_connections":"3","is_trial":"1"}"""): Array<Pair<String, String>> = arrayOf(
    "action=get_live_categories" to """[{"category_id":"1","category_name":"News &amp; Weather"},
        {"category_id":"2","category_name":"Sports"}]""",
    "action=get_live_streams&category_id=2" to """[{"stream_id":12,"name":"Goal TV","category_id":"2"}]""",
    "action=get_live_streams" to """[{"stream_id":11,"name":"World News","category_id":"1","stream_icon":"BASE/logo11.png"},
        {"stream_id":12,"name":"Goal TV","category_id":"2"}]""",
    "action=get_vod_categories" to """[{"category_id":"5","category_name":"Action"}]""",
    "action=get_vod_streams" to """[{"stream_id":21,"name":"Caf&eacute; Night","category_id":"5",
        "rating":"7.1","container_extension":"mkv"}]""",
    "action=get_series_categories" to """[{"category_id":"8","category_name":"Comedy"}]""",
    "action=get_series_info" to """{"episodes":{"2":[{"id":"902","episode_num":1,"season":2,"title":"Later"}],
        "1":[{"id":"812","episode_num":2,"season":1,"title":"Second"},
             {"id":"811","episode_num":1,"season":1,"title":"First"}]}}""",
    "action=get_series" to """[{"series_id":7,"name":"Office Hours","category_id":"8","plot":"A plot."}]""",
    "player_api.php?username=u&password=p" to """{"user_info":$userInfo,"server_info":{"timestamp_now":1700000000}}""",
)
