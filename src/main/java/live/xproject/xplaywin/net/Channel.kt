/*
 * One channel: an integer stream id plus name, icon, epgId and categoryId strings, none optional.
 */
package live.xproject.xplaywin.net

data class Channel(
    val streamId: Int,
    val name: String,
    val icon: String,
    val epgId: String,
    val categoryId: String,
)
