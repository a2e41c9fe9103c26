package live.xproject.xplaywin.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import live.xproject.xplaywin.net.Movie
import live.xproject.xplaywin.net.Xtream

// Grid item content: a poster tile per movie that plays it when clicked.
class VodItemContent(
    private val items: List<Movie>,
    private val onPlay: (String, String, Boolean) -> Unit,
    private val xt: Xtream,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The URL is built only on click, not on each recomposition.
        PosterTile(item.name, item.icon, item.rating, VodPlayAction(onPlay, xt, item))
    }
}
