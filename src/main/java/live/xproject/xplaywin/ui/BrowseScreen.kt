/*
 * Draws the signed-in screen: a 190 dp rail of sections on the left and the chosen section's pane
 * beside it. Live, Movies and Series all go through CategoryPane, which runs two suspend loaders
 * from the Xtream client and hands the loaded list to a renderer: a keyed channel list or a poster
 * grid. Series also hold the opened series; while it is set, SeriesDetail replaces the grid, loads
 * its episodes, and its back action clears it. Settings shows account fields, the version and an
 * update card once UpdateCheck answers. Playing and logging out go back to the caller through
 * onPlay and onLogout.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import live.xproject.xplaywin.AppInfo
import live.xproject.xplaywin.net.Account
import live.xproject.xplaywin.net.AppUpdate
import live.xproject.xplaywin.net.Category
import live.xproject.xplaywin.net.Channel
import live.xproject.xplaywin.net.Episode
import live.xproject.xplaywin.net.LIST_UNREACHABLE
import live.xproject.xplaywin.net.Movie
import live.xproject.xplaywin.net.Series
import live.xproject.xplaywin.net.UpdateCheck
import live.xproject.xplaywin.net.Xtream
import live.xproject.xplaywin.store.Prefs

/**
 * Signed-in home: a side rail of the four sections beside the chosen section's pane.
 */
@Composable
fun BrowseScreen(
    client: Xtream,
    account: Account,
    onPlay: (url: String, title: String, live: Boolean) -> Unit,
    onLogout: () -> Unit,
    initialSection: Int = 0,
    onSectionChange: (Int) -> Unit = {},
) {
    // initialSection must be a valid index into Section.entries, or this throws. It is read only
    // on first composition, so later values are ignored while the screen stays composed;
    // onSectionChange reports each pick so the caller can pass it back when the screen is rebuilt.
    var section by remember { mutableStateOf(Section.entries[initialSection]) }
    Row(Modifier.fillMaxSize().background(XBg)) {
        Column(Modifier.width(190.dp).fillMaxHeight().background(XSurface).padding(12.dp)) {
            Text(Prefs.brandName.ifBlank { AppInfo.BRAND }, color = XText, fontSize = 20.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 18.dp))
            for (s in Section.entries) {
                val sel = s == section
                // The clip comes before background and clickable, so the highlight and the click
                // area follow the rounded corners. The padding after clickable keeps the whole row
                // clickable.
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sel) XBlue.copy(.16f) else Color.Transparent)
                        .clickable { section = s; onSectionChange(s.ordinal) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(s.icon, null, tint = if (sel) XBlue else XMuted)
                    Spacer(Modifier.width(12.dp))
                    Text(s.label, color = if (sel) XBlue else XText, fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
        // weight(1f) gives the pane all the width left after the rail.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Each branch is its own subtree, so switching section drops the old pane's state,
            // including loaded lists and an opened series; coming back loads them again.
            when (section) {
                // Method references pass the loaders without calling them; CategoryPane decides
                // when they run.
                Section.LIVE -> CategoryPane(client::liveCategories, client::liveStreams) { channels ->
                    val row = remember(channels, onPlay, client) { LiveChannelItem(channels, onPlay, client) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keys are each channel's streamId. LazyColumn needs keys to be unique
                        // within the list.
                        items(
                            channels.size,
                            key = LivePaneItemsKey({ (it as Channel).streamId }, channels),
                            contentType = LivePaneItemsContentType(LivePaneItemsDefaultContentType, channels),
                        ) { row.invoke(this, it) }
                    }
                }
                Section.MOVIES -> CategoryPane(client::vodCategories, client::vodStreams) { movies ->
                    val tile = remember(movies, onPlay, client) { VodItemContent(movies, onPlay, client) }
                    PosterGrid {
                        // Every movie takes one grid cell and is keyed by its streamId.
                        items(
                            movies.size,
                            key = VodItemKeyLookup({ (it as Movie).streamId }, movies),
                            span = VodItemSpanLookup({ _, _ -> GridItemSpan(1) }, movies),
                            contentType = VodItemContentTypeLookup(VodItemDefaultContentType, movies),
                        ) { tile.invoke(this, it) }
                    }
                }
                Section.SERIES -> {
                    // Held outside CategoryPane so the renderer can read and set it. It is
                    // remembered in this branch, so it is back to null whenever another section
                    // has been shown.
                    val detail = remember { mutableStateOf<Series?>(null) }
                    CategoryPane(client::seriesCategories, client::seriesList) { series ->
                        val open = detail.value
                        // The detail replaces only the grid, so the category column stays. The
                        // series list stays loaded in CategoryPane, so going back shows it again
                        // without a reload.
                        if (open != null) SeriesDetail(open, client, onPlay) { detail.value = null }
                        else PosterGrid {
                            items(
                                series.size,
                                key = SeriesPaneKeyLookup(series) { (it as Series).seriesId },
                                span = SeriesPaneSpanLookup(series) { _, _ -> GridItemSpan(1) },
                                contentType = SeriesPaneContentTypeLookup(series, SeriesPaneDefaultContentType),
                            ) { SeriesPaneItem(this, it, series, detail) }
                        }
                    }
                }
                // Settings needs no loaders, only the account and the logout action.
                Section.SETTINGS -> SettingsPane(account, onLogout)
            }
        }
    }
}

/**
 * A category column beside that section's items. No category is chosen at first, so every item
 * shows; choosing one loads only its items.
 */
@Composable
private fun <T> CategoryPane(
    categories: suspend () -> List<Category>,
    items: suspend (String?) -> List<T>,
    content: @Composable (List<T>) -> Unit,
) {
    // Stays empty if the category call fails, which leaves the column blank.
    var cats by remember { mutableStateOf(emptyList<Category>()) }
    var selected by remember { mutableStateOf<String?>(null) }
    var list by remember { mutableStateOf<List<T>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so categories load once per composition of the pane, not again when one is
    // picked.
    LaunchedEffect(Unit) {
        runCatching { categories() }.onSuccess { cats = it }.onFailure { error = LIST_UNREACHABLE }
    }
    // Runs first with selected null, so the first request asks for every item. Each new selection
    // cancels a request still running, so a late answer for an old category cannot replace the new
    // list.
    LaunchedEffect(selected) {
        // Clearing the list shows the spinner while the new category loads, unless an error is
        // still set.
        list = null
        // Success clears an error from either loader: if categories failed but items load, the
        // items show beside an empty column.
        runCatching { items(selected) }
            .onSuccess { list = it; error = null }.onFailure { error = LIST_UNREACHABLE }
    }
    Row(Modifier.fillMaxSize()) {
        // Picking a row writes selected, which restarts the item loader above.
        val row = CategoryColumnItemContent(cats, selected) { selected = it }
        LazyColumn(Modifier.width(230.dp).fillMaxHeight().background(XSurface2.copy(.5f)).padding(8.dp)) {
            items(
                cats.size,
                key = CategoryColumnItemsKey({ (it as Category).id }, cats),
                contentType = CategoryColumnItemsContentType(CategoryColumnItemsDefaultContentType, cats),
            ) { row.invoke(this, it) }
        }
        Box(Modifier.weight(1f).fillMaxHeight().padding(16.dp), contentAlignment = Alignment.Center) {
            val l = list
            when {
                // The error wins over loading, so after a failure, picking another category keeps
                // the message until that load succeeds.
                error != null -> Text(error!!, color = XMuted, fontSize = 14.sp)
                l == null -> CircularProgressIndicator(color = XBlue)
                else -> content(l)
            }
        }
    }
}

@Composable
private fun PosterGrid(content: LazyGridScope.() -> Unit) {
    // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows: a 700 dp pane
    // with 12 dp gaps gets 4, since (700 + 12) / (150 + 12) is about 4.4.
    LazyVerticalGrid(
        GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** A poster with its name below, and its rating when there is one. */
@Composable
fun PosterTile(name: String, image: String, rating: String, onClick: () -> Unit) {
    // Clip before background and clickable so both follow the corners; the last padding puts the 8
    // dp inset inside the click area.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface)
            .clickable(onClick = onClick).padding(8.dp),
    ) {
        // A fixed 2:3 ratio gives every poster the same height, whatever the image's own size.
        NetworkImage(image, Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.height(6.dp))
        // Names wrap to two lines, then end in an ellipsis, which keeps tiles in a row close in
        // height.
        Text(name, color = XText, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A blank rating leaves out the whole star row.
        if (rating.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Star, null, tint = XWarn, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text(rating, color = XMuted, fontSize = 12.sp)
            }
        }
    }
}

/** The series' name, cover and plot above its episodes, in season order. */
@Composable
private fun SeriesDetail(s: Series, xt: Xtream, onPlay: (String, String, Boolean) -> Unit, onBack: () -> Unit) {
    // Keyed on s, so opening another series starts from loading instead of showing the last
    // series' episodes or error.
    var episodes by remember(s) { mutableStateOf<List<Episode>?>(null) }
    var error by remember(s) { mutableStateOf<String?>(null) }
    // Restarts when s changes; a failure leaves episodes null, and the error branch below is
    // checked first.
    LaunchedEffect(s) {
        runCatching { xt.episodes(s.seriesId) }.onSuccess { episodes = it }.onFailure { error = LIST_UNREACHABLE }
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, "Back", tint = XText) }
            Text(s.name, color = XText, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxSize()) {
            // 170 dp wide at 2:3 makes the cover 255 dp tall.
            NetworkImage(s.cover, Modifier.width(170.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)))
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                // A blank plot skips both the text and its spacer, so the episodes start at the
                // top.
                if (s.plot.isNotBlank()) {
                    Text(s.plot, color = XMuted, fontSize = 13.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(12.dp))
                }
                val eps = episodes
                when {
                    error != null -> Text(error!!, color = XMuted, fontSize = 14.sp)
                    eps == null -> CircularProgressIndicator(color = XBlue)
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            eps.size,
                            key = ItemKeyAt({ (it as Episode).id }, eps),
                            contentType = ItemContentTypeAt(DefaultContentType, eps),
                        ) { SeriesDetailEpisodeItem(this, it, eps, xt, onPlay) }
                    }
                }
            }
        }
    }
}

/** The account, the app's version, an update notice when there is one, and Log out. */
@Composable
private fun SettingsPane(account: Account, onLogout: () -> Unit) {
    // Starts null, so no update card shows until UpdateCheck.latest() returns one; a null answer
    // keeps it hidden.
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    // Runs once each time the pane is composed.
    LaunchedEffect(Unit) { update = UpdateCheck.latest() }
    // verticalScroll before padding puts the padding inside the scrolled content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp)) {
        Text("Settings", color = XText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        SettingsCard("Account") {
            InfoRow("Status", account.status.ifBlank { "Unknown" })
            // expiry gives Unlimited for null, zero or negative values and a local yyyy-MM-dd date
            // otherwise.
            InfoRow("Expires", expiry(account.expDate))
            // Active over maximum connections, e.g. 1 / 3.
            InfoRow("Connections", "${account.activeCons} / ${account.maxCons}")
            InfoRow("Trial", if (account.trial) "Yes" else "No")
        }
        SettingsCard("App") { InfoRow("Version", AppInfo.VERSION) }
        update?.let { u ->
            SettingsCard("Update available") {
                InfoRow("Version", u.version)
                if (u.notes.isNotBlank()) Text(u.notes, color = XMuted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // The button only hands the update's url to UpdateCheck.open.
                Button(
                    onClick = { UpdateCheck.open(u.url) }, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = XBlue, contentColor = XOnAccent),
                ) { Text("Download update", fontWeight = FontWeight.SemiBold) }
            }
        }
        // What logging out does is left to the caller.
        Button(
            onClick = onLogout, shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XSurface2, contentColor = XText),
        ) { Text("Log out", fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    // The bottom padding comes before clip and background, so it spaces cards apart outside the
    // surface; the 18 dp padding sits inside it.
    Column(
        Modifier.width(460.dp).padding(bottom = 16.dp).clip(RoundedCornerShape(14.dp))
            .background(XSurface).padding(18.dp),
    ) {
        Text(title, color = XBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // A fixed 130 dp label column lines up the values across rows.
        Text(label, color = XMuted, fontSize = 13.sp, modifier = Modifier.width(130.dp))
        Text(value, color = XText, fontSize = 13.sp)
    }
}

/** Unix seconds as a date; none, or zero, is an unlimited line. */
private fun expiry(expDate: Long?): String =
    if (expDate == null || expDate <= 0) "Unlimited"
    else DateTimeFormatter.ofPattern("yyyy-MM-dd").format(Instant.ofEpochSecond(expDate).atZone(ZoneId.systemDefault()))
