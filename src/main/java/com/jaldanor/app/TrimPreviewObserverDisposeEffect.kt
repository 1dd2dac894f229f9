/*
 * Compose dispose result that removes the given observer from the owner's lifecycle, so it
 * receives no further lifecycle events once the effect is disposed.
 */
package com.jaldanor.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TrimPreviewObserverDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
