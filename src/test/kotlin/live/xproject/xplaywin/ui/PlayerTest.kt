/*
 * Checks that disposing the player screen releases the VlcController, after which its controls
 * return zeros instead of playing.
 */
package live.xproject.xplaywin.ui

import live.xproject.xplaywin.player.VlcController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The player's engine as far as a test without a window reaches it (a SwingPanel needs one). */
class PlayerTest {
    @Test fun `leaving the player releases the engine, and its controls then do nothing`() {
        val c = VlcController()
        // The screen's dispose step releases the engine, so it no longer has a surface.
        PlayerScreenOnDispose(c).dispose()
        assertNull(c.surface())
        // Nothing listens on port 1; after release nothing should play either way.
        c.play("http://127.0.0.1:1/live/u/p/1.ts")
        c.togglePause(); c.setVolume(300); c.seekTo(2f); c.stop()
        assertEquals(listOf(0L, 0L), listOf(c.time(), c.length()))
        assertFalse(c.isPlaying())
        // A second release after dispose must be tolerated.
        c.release()
    }
}
