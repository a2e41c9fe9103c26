/*
 * Turns a list index into the key function's result for that item.
 */
package live.xproject.xplaywin.ui

class CategoryColumnItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
