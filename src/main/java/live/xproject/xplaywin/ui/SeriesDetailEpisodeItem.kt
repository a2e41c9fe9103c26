/*
 * Draws one episode row of a lazy list. The item at index is cast to Episode, and its season and
 * episode numbers are shown as a padded tag, followed by the title and a play icon. Tapping
 * anywhere in the row runs the action that EpisodePlayAction builds from onPlay, xt and the
 * episode.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplaywin.net.Episode
import live.xproject.xplaywin.net.Xtream

@Composable
fun SeriesDetailEpisodeItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Any?>,
    xt: Xtream,
    onPlay: (url: String, title: String, live: Boolean) -> Unit,
) {
    // The item at index must be an Episode; any other value, null included, makes this cast throw.
    val e = items[index] as Episode
    // Modifier order matters here. The vertical padding comes before the clip, so it leaves a gap
    // outside the rounded surface. The clickable comes after the clip, so the touch ripple stays
    // inside the corners. The 12 dp padding comes last, so it is part of the tappable area.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(XSurface)
                .clickable(onClick = EpisodePlayAction(onPlay, xt, e))
                .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Season 2, episode 5 reads S02E05; a number of 100 or more keeps all its digits.
        Text(
            "S${e.season.pad()}E${e.epNum.pad()}",
            color = XBlue,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.width(12.dp))
        // The weight makes the title fill the width left over, which keeps the icon at the right
        // edge; a long title is cut to one line.
        Text(
            e.title,
            color = XText,
            fontSize = 14.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Icon(Icons.Rounded.PlayCircle, null, tint = XBlue)
    }
}

/** Two digits at least: 1 gives "01", 12 gives "12". */
private fun Int.pad(): String = toString().padStart(2, '0')
