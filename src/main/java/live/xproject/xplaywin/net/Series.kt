/*
 * Holds one series entry: its numeric id, name, cover, rating, plot and category id.
 */
package live.xproject.xplaywin.net

data class Series(
    val seriesId: Int,
    val name: String,
    val cover: String,
    val rating: String,
    val plot: String,
    val categoryId: String
)
