/*
 * Draws the grid item at index as a poster tile for a Series; tapping the tile stores that series
 * in detail.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.xproject.xplaywin.net.Series

@Composable
fun SeriesPaneItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<Any?>,
    detail: MutableState<Series?>,
) {
    // Throws if the item at index is not a Series.
    val s = items[index] as Series
    PosterTile(s.name, s.cover, s.rating, SeriesSelectAction(s, detail))
}
