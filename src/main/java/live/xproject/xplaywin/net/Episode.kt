/*
 * Data holder for one episode: id, title, ext, season and epNum.
 */
package live.xproject.xplaywin.net

data class Episode(
    val id: String,
    val title: String,
    val ext: String,
    val season: Int,
    val epNum: Int,
)
