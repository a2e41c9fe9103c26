/*
 * Draws one row of the categories column. The Category at the given index is shown as a one-line
 * label. The label is blue and semi-bold, over a light blue rounded background, when its id equals
 * the selected id. Tapping anywhere in the row passes that id to onSelect.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplaywin.net.Category

class CategoryColumnItemContent(
    private val items: List<*>,
    private val selected: String?,
    private val onSelect: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the element at this index is not a Category, and the index must lie
        // within items.
        val c = items[index] as Category
        // A null selected never equals the id, so no row is highlighted.
        val sel = c.id == selected
            // The clip comes before the background and clickable, so the tint and the touch area
            // follow the 9dp rounded corners. The outer vertical padding sits outside that shape
            // as a gap between rows. The inner padding sits inside the clickable area.
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (sel) XBlue.copy(.16f) else Color.Transparent)
                .clickable { onSelect(c.id) }.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With maxLines = 1 every row stays one line tall, and longer names are cut off.
                Text(
                    c.name,
                    color = if (sel) XBlue else XText,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1
                )
            }
    }
}
