/*
 * Wraps a vlcj embedded player so the app can show video and control playback through one object.
 * The constructor chooses libVLC: a bundled folder holding libvlc.dll, or else system discovery.
 * It then builds the component and records the outcome in available. If anything fails, component
 * stays null and every control becomes a no-op or returns 0 or false. play waits until the video
 * surface can be shown before starting. release should come last.
 */
package live.xproject.xplaywin.player

import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.io.File
import javax.swing.SwingUtilities
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * Embedded libVLC controller (vlcj). Prefers a bundled libVLC and falls back
 * to discovering a system VLC install.
 */
class VlcController {
    /**
     * Null if native loading failed or after release; every public method reaches it through safe
     * calls.
     */
    private var component: EmbeddedMediaPlayerComponent? = null
    /**
     * The one pending listener from play, kept so a later play or release can detach it before it
     * fires.
     */
    private var waiting: HierarchyListener? = null
    // true once the embedded player component was created
    val available: Boolean

    companion object {
        const val platformName = "libVLC 3.x"
    }

    init {
        var ok = false
        // Only feeds the log line; it stays "system" unless a bundle folder is found.
        var engine = "system"
        try {
            // prefer a bundled libVLC: look in the native-distribution resources dir
            // (compose.application.resources.dir) and next to the running app
            val resDir = System.getProperty("compose.application.resources.dir")
            val candidates = listOfNotNull(
                resDir?.let { File(it, "vlc") },
                File(System.getProperty("user.dir"), "vlc"),
            )
            // The resources dir is tried first, so it wins when both folders hold libvlc.dll.
            val bundleDir = candidates.firstOrNull { File(it, "libvlc.dll").isFile }
            if (bundleDir != null) {
                // Set before the component is built so JNA loads libVLC from the bundle.
                System.setProperty("jna.library.path", bundleDir.absolutePath)
                engine = bundleDir.absolutePath
            } else {
                NativeDiscovery().discover() // no bundle found: fall back to a system VLC install
            }
            component = EmbeddedMediaPlayerComponent()
            ok = true
            System.err.println("[XPlay] libVLC engine: $engine (loaded ok)")
        } catch (t: Throwable) {
            // Throwable is caught so native link errors, not only exceptions, leave the controller
            // unavailable.
            ok = false
            System.err.println("[XPlay] libVLC engine failed to load: ${t.message}")
        }
        available = ok
    }

    fun surface(): Component? = component

    /** Start playback once the video surface is displayable; until then, wait for it
     *  with a hierarchy listener. */
    fun play(url: String) {
        val c = component ?: return
        val canvas = c.videoSurfaceComponent()
        // Drops a listener from an earlier play so only the latest URL starts.
        cancelWaiting()
        if (canvas.isDisplayable) { start(c, url); return }
        val listener = object : HierarchyListener {
            override fun hierarchyChanged(e: HierarchyEvent) {
                // Ignores hierarchy changes other than DISPLAYABILITY_CHANGED, and also ignores
                // the surface becoming undisplayable.
                if (e.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L && canvas.isDisplayable) {
                    cancelWaiting()
                    // Runs on the event thread, and only if release has not run meanwhile.
                    SwingUtilities.invokeLater { if (component === c) start(c, url) }
                }
            }
        }
        waiting = listener
        canvas.addHierarchyListener(listener)
    }

    private fun start(c: EmbeddedMediaPlayerComponent, url: String) {
        try { c.mediaPlayer().media().play(url) }
        // fail quietly
        catch (t: Throwable) { System.err.println("[XPlay] play failed: ${t.message}") }
    }

    private fun cancelWaiting() {
        val l = waiting ?: return
        waiting = null
        component?.videoSurfaceComponent()?.removeHierarchyListener(l)
    }

    fun togglePause() { component?.mediaPlayer()?.controls()?.pause() }
    fun setPaused(paused: Boolean) { component?.mediaPlayer()?.controls()?.setPause(paused) }
    fun stop() { component?.mediaPlayer()?.controls()?.stop() }
    /**
     * 250 becomes 200 and -5 becomes 0.
     */
    fun setVolume(v: Int) { component?.mediaPlayer()?.audio()?.setVolume(v.coerceIn(0, 200)) }
    fun setMute(m: Boolean) { component?.mediaPlayer()?.audio()?.setMute(m) }
    /** Seek to a 0..1 fraction of the current media. */
    fun seekTo(fraction: Float) { component?.mediaPlayer()?.controls()?.setPosition(fraction.coerceIn(0f, 1f)) }
    fun time(): Long = component?.mediaPlayer()?.status()?.time() ?: 0L
    fun length(): Long = component?.mediaPlayer()?.status()?.length() ?: 0L
    fun isPlaying(): Boolean = component?.mediaPlayer()?.status()?.isPlaying() ?: false

    // release the native player (errors swallowed), then drop the reference
    fun release() {
        // Runs while component is still set, so cancelWaiting can reach the surface.
        cancelWaiting()
        try { component?.release() } catch (_: Throwable) {}
        component = null
    }
}
