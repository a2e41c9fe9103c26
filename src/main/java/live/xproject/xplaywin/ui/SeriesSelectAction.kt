package live.xproject.xplaywin.ui

import androidx.compose.runtime.MutableState
import live.xproject.xplaywin.net.Series

/** Opens the detail overlay for [s] by storing it in the pane's detail state. */
fun SeriesSelectAction(
    s: Series,
    detail: MutableState<Series?>,
): () -> Unit =
    {
        detail.value = s
    }
