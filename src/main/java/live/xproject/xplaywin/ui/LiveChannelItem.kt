/*
 * Renders one row of a lazy channel list. It looks up the channel at the given index, builds a
 * remembered click handler from it, and lays out the channel's icon, name and a play glyph on a
 * rounded, clickable surface. The instance holds the list, the play callback and the Xtream
 * client, so each call needs only the row index.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplaywin.net.Channel
import live.xproject.xplaywin.net.Xtream

internal class LiveChannelItem(
    private val items: List<Channel>,
    private val onPlay: (String, String, Boolean) -> Unit,
    private val xt: Xtream
) {
        @Composable
        fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {
            // Throws if index is not below items.size, so callers must pass only valid list
            // positions.
            val ch = items[index]
            // Keyed on all three inputs, so the handler is rebuilt only when one changes and stays
            // the same object otherwise.
            val click = remember(onPlay, xt, ch) { LivePaneChannelClick(onPlay, xt, ch) }
            // Modifier order matters: the 3 dp vertical padding spaces rows outside the card, clip
            // precedes background and clickable so both are rounded, and the 8 dp padding sits
            // inside the clickable area.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(
                        RoundedCornerShape(
                            10.dp
                        )
                    )
                    .background(XSurface)
                    .clickable(onClick = click)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                NetworkImage(
                    ch.icon,
                    Modifier
                        .size(46.dp)
                        .clip(
                            RoundedCornerShape(
                                8.dp
                            )
                        )
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1 lets the name take the width left over, pushing the play glyph to the
                // end; one line keeps rows the same height.
                Text(
                    ch.name,
                    Modifier.weight(1f),
                    color = XText,
                    fontSize = 14.sp,
                    maxLines = 1
                )
                Icon(Icons.Rounded.PlayCircle, null, tint = XBlue)
            }
        }
    }
