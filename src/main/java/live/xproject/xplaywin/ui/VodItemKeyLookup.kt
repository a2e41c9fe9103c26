package live.xproject.xplaywin.ui

import live.xproject.xplaywin.net.Movie

// Maps a grid index to the key of the item at that index.
class VodItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Movie>,
) : (Int) -> Any {
    /**
     * Index must lie within items; Compose expects each returned key unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
