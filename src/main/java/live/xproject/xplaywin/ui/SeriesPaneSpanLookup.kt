/*
 * Turns a span function that takes an item into one that takes its index, reading items at that
 * index on each call.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

fun SeriesPaneSpanLookup(
    items: List<Any?>,
    span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
): (LazyGridItemSpanScope, Int) -> GridItemSpan =
    { scope, index ->
        span(scope, items[index])
    }
