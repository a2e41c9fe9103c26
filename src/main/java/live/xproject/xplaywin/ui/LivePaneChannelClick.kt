/*
 * Click handler that passes onPlay the Xtream live URL for the channel's streamId, the channel's
 * name, and true.
 */
package live.xproject.xplaywin.ui

import live.xproject.xplaywin.net.Channel
import live.xproject.xplaywin.net.Xtream

class LivePaneChannelClick(
    private val onPlay: (String, String, Boolean) -> Unit,
    private val xt: Xtream,
    private val ch: Channel
) : () -> Unit {
    override fun invoke() { onPlay(xt.liveUrl(ch.streamId), ch.name, true) }
}
