package live.xproject.xplaywin.ui

import live.xproject.xplaywin.net.Movie
import live.xproject.xplaywin.net.Xtream

/** Starts playback of [m] as a non-live stream. */
fun VodPlayAction(
    onPlay: (url: String, title: String, live: Boolean) -> Unit,
    xt: Xtream,
    m: Movie,
): () -> Unit =
    {
        onPlay(xt.movieUrl(m), m.name, false)
    }
