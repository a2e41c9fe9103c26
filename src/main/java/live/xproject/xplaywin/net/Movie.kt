/*
 * Data holder for one movie entry: streamId, name, icon, ext, rating, categoryId.
 */
package live.xproject.xplaywin.net

data class Movie(
    val streamId: Int,
    val name: String,
    val icon: String,
    val ext: String,
    val rating: String,
    val categoryId: String,
)
