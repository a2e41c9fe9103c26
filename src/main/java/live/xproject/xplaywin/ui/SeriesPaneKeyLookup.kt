/*
 * Turns a key function on items into a lookup by index into items.
 */
package live.xproject.xplaywin.ui

fun SeriesPaneKeyLookup(
    items: List<Any?>,
    key: (Any?) -> Any,
): (Int) -> Any =
    {
        key(items[it])
    }
