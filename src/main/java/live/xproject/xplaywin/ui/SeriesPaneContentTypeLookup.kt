/*
 * Turns a content-type function on items into a lookup by index into items.
 */
package live.xproject.xplaywin.ui

fun SeriesPaneContentTypeLookup(
    items: List<Any?>,
    contentType: (Any?) -> Any?,
): (Int) -> Any? =
    {
        contentType(items[it])
    }
