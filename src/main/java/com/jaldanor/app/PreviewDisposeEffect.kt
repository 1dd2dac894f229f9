package com.jaldanor.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the VideoRenderer preview when the owning Compose effect is disposed.
 */
internal class PreviewDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        VideoRenderer.closePreview()
    }
}
