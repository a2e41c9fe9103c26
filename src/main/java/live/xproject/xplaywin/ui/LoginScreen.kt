/*
 * Renders the sign-in card and runs the sign-in for one of three modes, chosen from the config and
 * the stored or built-in provider code. In managed mode, where the config lists servers, only a
 * username and password are asked for. In manual mode a server is entered as well. When a provider
 * code is in play but no servers arrived, sign-in is blocked. submit() checks the fields for the
 * current mode, then launches a coroutine that logs in, writes Prefs and calls onLoggedIn. Every
 * failure, and the one-off notice, ends up in the shared error state shown above the button.
 */
package live.xproject.xplaywin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import live.xproject.xplaywin.AppInfo
import live.xproject.xplaywin.BuildInfo
import live.xproject.xplaywin.net.Account
import live.xproject.xplaywin.net.LineRefused
import live.xproject.xplaywin.net.RemoteConfig
import live.xproject.xplaywin.net.ServerUnreachable
import live.xproject.xplaywin.net.Xtream
import live.xproject.xplaywin.store.Prefs

/**
 * Sign-in.
 *
 * When the provider config lists servers, the viewer enters only a username
 * and password. Otherwise a server is entered as well, unless a provider code
 * is set but its config has not arrived yet.
 */
@Composable
fun LoginScreen(
    config: RemoteConfig?,
    /** A one-off message to show once. */
    notice: String? = null,
    onNoticeShown: () -> Unit = {},
    onLoggedIn: (Xtream, Account) -> Unit,
    onTenantEntered: (String) -> Unit,
) {
    // A build with an embedded tenant code is bound to that provider.
    val isTenant = BuildInfo.TENANT.isNotEmpty()
    // submit() relies on this being true only for a non-null config when it asserts config!!
    // inside the coroutine.
    val managed = config != null && config.hasServers
    // needsCode is true when the build is bound to a provider, or a provider code is stored, but
    // the config brings no servers.
    val needsCode = !managed &&
        (isTenant || (Prefs.tenant.isNotEmpty()))

    // These fields are read from Prefs only on first composition; remember keeps the edited values
    // across recompositions, so a later change to Prefs does not refill them.
    var portal by remember { mutableStateOf(Prefs.portal) }
    var user by remember { mutableStateOf(Prefs.username) }
    var pass by remember { mutableStateOf(Prefs.password) }
    var remember by remember { mutableStateOf(Prefs.remember) }
    // While true, the button is disabled and shows a spinner, so a second click cannot start a
    // parallel login.
    var loading by remember { mutableStateOf(false) }
    // One slot holds the validation messages, the login failures and the one-off notice; whatever
    // was set last is what shows.
    var error by remember { mutableStateOf<String?>(null) }
    // The provider-code field stays hidden until the link under the button is tapped; its draft
    // starts from the stored code.
    var showTenantField by remember { mutableStateOf(false) }
    var tenantDraft by remember { mutableStateOf(Prefs.tenant) }

    // This scope is tied to the composition, so leaving the screen cancels a login that is still
    // running.
    val scope = rememberCoroutineScope()

    // Show the one-off notice exactly once.
    LaunchedEffect(notice) {
        // The effect re-runs whenever notice changes, and null or blank notices are ignored;
        // onNoticeShown lets the caller clear it so it is not shown again.
        if (!notice.isNullOrBlank()) {
            error = notice
            onNoticeShown()
        }
    }

    /**
     * Sign in against the provider's servers, trying each until one accepts
     * the credentials.
     *
     * A server that answers and refuses the line is a real answer: it stops
     * the search instead of going on to look for a host that agrees.
     */
    suspend fun signInManaged(
        cfg: RemoteConfig,
    ): Pair<Xtream, Account> {
        // Try the server we last used first.
        val ordered = cfg.portals.sortedByDescending { Xtream.normalise(it.url) == Prefs.portal }

        // Example: A is unreachable, B fails for another reason and C is unreachable, so B's error
        // is reported. If A fails for another reason, A's error is kept whatever follows.
        var lastProblem: Throwable? = null
        // The sort on a Boolean key puts the matching server (true) first, and the stable sort
        // keeps the rest in config order; portals [A, B, C] with C last used become [C, A, B].
        for (srv in ordered) {
            try {
                // A fresh client is built for each server, with the typed credentials trimmed of
                // surrounding spaces.
                val s = Xtream(srv.url, user.trim(), pass.trim())
                // The first successful login returns the session with its account and skips the
                // remaining servers.
                return s to s.login()
            } catch (t: LineRefused) {
                // The portal answered and said no. Do not keep knocking.
                throw t
            } catch (t: Throwable) {
                // Keep the first failure that is not mere unreachability; an
                // unreachable one is replaced by whatever comes next.
                if (lastProblem == null || lastProblem is ServerUnreachable) lastProblem = t
            }
        }
        // lastProblem is null only if no attempt was made in the loop, and then the generic
        // message is thrown.
        throw lastProblem
            ?: RuntimeException("None of your provider's servers answered.")
    }

    // Called from both the button and the password field's Done key.
    fun submit() {
        // The previous message, including a shown notice, is cleared so that only this attempt's
        // outcome is displayed.
        error = null
        if (managed) {
            if (user.isBlank() || pass.isBlank()) {
                error = "Enter your username and password."
                return
            }
        } else {
            // Without its provider's config nobody can be signed in. Say so
            // plainly rather than presenting a server box.
            if (needsCode) {
                // needsCode implies not managed, so this branch is reached only when a provider is
                // expected but sent no servers.
                error = "Cannot reach your provider right now. Check your connection and try again."
                return
            }
            // A field holding only spaces counts as empty.
            if (portal.isBlank() || user.isBlank() || pass.isBlank()) {
                error = "Fill in server, username and password."
                return
            }
        }
        // Set before the launch so the button is disabled from this frame on.
        loading = true
        scope.launch {
            try {
                // managed is true only when config is non-null, so the assertion holds on this
                // branch.
                val (session, acct) = if (managed) signInManaged(config!!)
                else Xtream(portal, user.trim(), pass.trim()).let { it to it.login() }
                // Prefs are written only after a successful login; a failed attempt leaves them as
                // they were.
                Prefs.remember = remember
                // This stored portal is what signInManaged's sort compares against on the next
                // managed sign-in.
                Prefs.portal = session.portal
                // The trimmed username and password are saved only when Remember me is ticked.
                if (remember) {
                    Prefs.username = user.trim()
                    Prefs.password = pass.trim()
                } else {
                    // Ensure nothing is left behind from a previous session.
                    Prefs.clear()
                }
                // Runs after the Prefs writes, so the caller sees the updated values.
                onLoggedIn(session, acct)
            } catch (t: Throwable) {
                // The exception's own message is shown, for example a LineRefused from the one
                // server that answered with a refusal.
                error = t.message ?: "Could not log in."
            } finally {
                // Runs on both success and failure, so the button is always re-enabled.
                loading = false
            }
        }
    }

    // A fixed 420 dp card centred on the full-screen background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(XBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(XSurface)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Name precedence: the config's appName, then the stored brand name if it is not
            // blank, else null.
            Brand(config?.appName ?: Prefs.brandName.takeIf { it.isNotBlank() })
            Spacer(Modifier.height(6.dp))
            // Manual mode gets the generic line; managed and blocked modes both get the provider
            // wording.
            Text(
                text = if (!managed && !needsCode) "Sign in to your service"
                else "Sign in with the username and password your provider gave you",
                color = XMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(22.dp))

            // The warning is only displayed; submit() does not check expired, so a login is still
            // attempted.
            if (config?.expired == true) {
                Text(
                    "This service is not active right now. Please contact your provider.",
                    color = XWarn, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
            }

            // The server box shows only when no provider is in play.
            if (!managed && !needsCode) {
                // Shown only in manual mode, because the other two modes never read portal.
                Field(portal, { portal = it }, "Server  (host:port)", Icons.Rounded.Dns)
                Spacer(Modifier.height(12.dp))
            }
            Field(user, { user = it }, "Username", Icons.Rounded.Person)
            Spacer(Modifier.height(12.dp))
            // Passing onSubmit gives this field the Done action, so pressing Enter submits just
            // like the button.
            Field(
                pass, { pass = it }, "Password", Icons.Rounded.Lock,
                password = true, onSubmit = { submit() },
            )

            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Toggling only changes local state; Prefs.remember is written on the next
                // successful login.
                Checkbox(
                    checked = remember, onCheckedChange = { remember = it },
                    colors = CheckboxDefaults.colors(checkedColor = XBlue),
                )
                Text("Remember me", color = XText, fontSize = 13.sp)
            }

            // The text uses the theme's error colour even when it carries the notice.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    error!!, color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp, textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(16.dp))
            // Disabled while loading, so submit() cannot be re-entered mid-attempt from here.
            Button(
                onClick = { submit() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = XBlue, contentColor = XOnAccent),
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = XOnAccent, strokeWidth = 2.dp,
                    )
                } else {
                    Text("Log in", fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(14.dp))

            // A build bound to one provider offers no code entry.
            if (isTenant) {
                // nothing to show
            } else if (showTenantField) {
                // Shown only in builds without an embedded tenant code, after the link was tapped.
                Field(tenantDraft, { tenantDraft = it }, "Provider code", Icons.Rounded.Key)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { showTenantField = false }) { Text("Cancel") }
                    // The draft is handed over as typed, without trimming or a blank check, and
                    // the field is then hidden.
                    TextButton(onClick = { onTenantEntered(tenantDraft); showTenantField = false }) { Text("Connect") }
                }
            } else {
                Text(
                    text = if (managed) "Change provider" else "I have a provider code",
                    color = XMuted, fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { showTenantField = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }

            Spacer(Modifier.height(6.dp))
            // Shown in a dimmer copy of the muted colour.
            Text(
                text = "Version ${AppInfo.VERSION}",
                color = XMuted.copy(alpha = 0.7f), fontSize = 11.sp,
            )
        }
    }
}

/**
 * Single-line outlined field. password masks the text and asks for a password keyboard. onSubmit
 * sets the Done action and its handler; without it, the default IME action applies and Done does
 * nothing.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    password: Boolean = false,
    onSubmit: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = XMuted) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
            imeAction = if (onSubmit != null) ImeAction.Done else KeyboardOptions.Default.imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = onSubmit?.let { { it() } }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = XBlue, unfocusedBorderColor = XSurface2,
            focusedTextColor = XText, unfocusedTextColor = XText,
            cursorColor = XBlue, focusedLabelColor = XBlue, unfocusedLabelColor = XMuted,
        ),
    )
}

/**
 * Logo card above a one-line subtitle giving the provider's name or the platform line.
 */
@Composable
private fun Brand(providerName: String?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The logo on a light card only as wide as the image plus a small pad.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF3F6FA))
                .padding(horizontal = 20.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The image is a fixed 210 dp wide, and the card sizes itself to that width plus its
            // padding.
            Image(
                painter = painterResource("xplay_logo.png"),
                contentDescription = AppInfo.BRAND,
                modifier = Modifier.width(210.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The name is shown unless it is null, blank or exactly the app's own brand, which shows
        // "for Windows" instead.
        val sub = providerName?.takeIf { it.isNotBlank() && it != AppInfo.BRAND } ?: "for Windows"
        // Example: "XPlay" equal to AppInfo.BRAND shows "for Windows", while "Acme TV" is shown as
        // is.
        Text(sub, color = XMuted, fontSize = 13.sp)
    }
}
