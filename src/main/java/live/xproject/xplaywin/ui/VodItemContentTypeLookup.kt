package live.xproject.xplaywin.ui

import live.xproject.xplaywin.net.Movie

// Maps a grid index to the content type of the item at that index.
class VodItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    /**
     * Null is allowed; items sharing a type can reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
