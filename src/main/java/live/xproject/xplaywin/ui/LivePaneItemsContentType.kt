/*
 * Resolves a lazy-list index to its item's content type through contentType.
 */
package live.xproject.xplaywin.ui

class LivePaneItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
