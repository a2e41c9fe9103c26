package live.xproject.xplaywin

import androidx.compose.ui.window.application
import java.io.File
import live.xproject.xplaywin.player.VlcController
import live.xproject.xplaywin.store.Prefs
import live.xproject.xplaywin.ui.setBrandAccent
import live.xproject.xplaywin.ui.setBrandPalette

/**
 * Desktop entry point.
 */
fun main() {
    // Headless engine probe: writes whether the player engine is available
    // and exits without opening a window.
    if (System.getenv("XPLAY_ENGINE_PROBE") != null) {
        val c = VlcController()
        File(System.getProperty("java.io.tmpdir"), "xplay_engine_probe.txt")
            .writeText("available=${c.available}")
        // The probe engine is released before returning, since no window will own it.
        c.release()
        return
    }
    // Restore the saved accent + palette before the window composes.
    restoreBrand()
    // Runs only after restoreBrand, so the first frame already uses the saved colours.
    ui()
}

private fun restoreBrand() {
    if (Prefs.brandAccent.isNotBlank()) setBrandAccent(Prefs.brandAccent)
    if (Prefs.brandPalette.isNotBlank()) {
        // The palette is saved as up to five '|'-separated fields; missing fields are passed as
        // null.
        val p = Prefs.brandPalette.split('|')
        setBrandPalette(p.getOrNull(0), p.getOrNull(1), p.getOrNull(2), p.getOrNull(3), p.getOrNull(4))
    }
}

private fun ui() = application {
    XPlayWin()
}
