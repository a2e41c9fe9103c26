/*
 * Releases the given VLC controller when the enclosing disposable effect leaves composition.
 */
package live.xproject.xplaywin.ui

import androidx.compose.runtime.DisposableEffectResult

import live.xproject.xplaywin.player.VlcController

class PlayerScreenOnDispose(private val controller: VlcController) : DisposableEffectResult {
    override fun dispose() { controller.release() }
}
