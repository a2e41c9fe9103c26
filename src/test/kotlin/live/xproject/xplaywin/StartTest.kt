/*
 * Checks the steps that run before any window: the engine probe path of main(), restoring the
 * saved brand, and the rules of the brand setters and of the tenant and password preferences.
 * Prefs and the brand colours are shared state, so each test puts back what it changed.
 */
package live.xproject.xplaywin

import androidx.compose.ui.graphics.Color
import java.io.File
import java.util.prefs.Preferences
import live.xproject.xplaywin.player.VlcController
import live.xproject.xplaywin.store.Prefs
import live.xproject.xplaywin.ui.XBg
import live.xproject.xplaywin.ui.XBlue
import live.xproject.xplaywin.ui.XMuted
import live.xproject.xplaywin.ui.XOnAccent
import live.xproject.xplaywin.ui.XSurface
import live.xproject.xplaywin.ui.setBrandAccent
import live.xproject.xplaywin.ui.setBrandPalette
import org.junit.Assert.assertEquals
import org.junit.Test

/** What main() does before any window: the engine probe, the saved brand, and the rules under them. */
class StartTest {
    @Test fun `the engine probe writes whether libVLC loads and opens no window`() {
        // The test run sets XPLAY_ENGINE_PROBE (see the pom).
        val out = File(System.getProperty("java.io.tmpdir"), "xplay_engine_probe.txt")
        // Deleting first means the text read below must come from this run of main().
        out.delete()
        main()
        val c = VlcController()
        // The expected text comes from a fresh controller, so the test holds whether or not libVLC
        // loads here.
        assertEquals("available=${c.available}", out.readText())
        c.release()
    }

    @Test fun `the saved accent and palette are restored at start`() {
        Prefs.brandAccent = "#FF7A45"
        // Two valid colours, an empty slot and an invalid one; the checks show the valid ones
        // applied and XMuted left as it was.
        Prefs.brandPalette = "#101418|#1A2027||bad"
        // restoreBrand is private, so the test calls it by reflection on MainKt.
        Class.forName("live.xproject.xplaywin.MainKt").getDeclaredMethod("restoreBrand")
            .apply { isAccessible = true }.invoke(null)
        assertEquals(Color(0xFFFF7A45), XBlue)
        assertEquals(Color(0xFF101418), XBg)
        assertEquals(Color(0xFF1A2027), XSurface)
        assertEquals(Color(0xFF8A94A6), XMuted)
        Prefs.brandAccent = ""; Prefs.brandPalette = ""
        setBrandAccent(null); setBrandPalette(null, null, null, null, null)
    }

    @Test fun `accent rules`() {
        setBrandAccent("#000080")
        assertEquals(Color.White, XOnAccent)
        setBrandAccent("#FFF")          // not six digits: kept
        setBrandAccent("zzzzzz")        // not hex: kept
        // Eight digits is refused too, so XBlue still holds the first accent.
        setBrandAccent("FF00FF80")
        assertEquals(Color(0xFF000080), XBlue)
        // Blank restores both the default accent and its on-accent colour.
        setBrandAccent(" ")             // blank: back to the default
        assertEquals(Color(0xFF3AD1FF), XBlue)
        assertEquals(Color(0xFF04222E), XOnAccent)
    }

    @Test fun `tenant codes are cleaned the same way from a file and in prefs`() {
        val dir = File(System.getProperty("user.dir"))
        val f = File(dir, "xplay.tenant")
        try {
            f.writeText(" AB-12\n")
            // Spaces and the dash are dropped and letters lowercased; a file of only a dash and
            // spaces gives empty.
            assertEquals("ab12", AppInfo.bundledTenant())
            f.writeText(" - \n")
            assertEquals("", AppInfo.bundledTenant())
        } finally { f.delete() }
        assertEquals("", AppInfo.bundledTenant())
        Prefs.tenant = " My-Shop_Code#123456 "
        // Cleaning drops non-alphanumerics, lowercases and keeps 12 characters: myshopcode123456
        // becomes myshopcode12.
        assertEquals("myshopcode12", Prefs.tenant)
        Prefs.tenant = ""
    }

    @Test fun `the password is kept in Base64 and a broken one reads as empty`() {
        Prefs.password = "pässword"
        val node = Preferences.userRoot().node("live/xproject/xplaywin")
        assertEquals(java.util.Base64.getEncoder().encodeToString("pässword".toByteArray()), node.get("password", ""))
        assertEquals("pässword", Prefs.password)
        // Not valid Base64, so reading returns empty instead of throwing.
        node.put("password", "%%%")
        assertEquals("", Prefs.password)
        Prefs.clear()
    }
}
