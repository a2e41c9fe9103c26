/*
 * Adapts an item-based content-type function to index lookup; out-of-range indexes throw.
 */
package live.xproject.xplaywin.ui

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
