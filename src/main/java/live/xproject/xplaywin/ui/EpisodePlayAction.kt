/*
 * Deferred action passing the episode's Xtream URL, title and false to onPlay; the URL is computed
 * at each call.
 */
package live.xproject.xplaywin.ui

import live.xproject.xplaywin.net.Episode
import live.xproject.xplaywin.net.Xtream

internal class EpisodePlayAction(private val onPlay: (String, String, Boolean) -> Unit, private val xt: Xtream, private val e: Episode) : () -> Unit { override fun invoke() { onPlay(xt.episodeUrl(e), e.title, false) } }
