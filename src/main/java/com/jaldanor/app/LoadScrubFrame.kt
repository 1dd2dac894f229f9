/*
 * Fetches the frame at ms off the main thread and publishes it to scrubFrame.
 */
package com.jaldanor.app

import androidx.compose.runtime.MutableState

suspend fun loadScrubFrame(
    mmr: android.media.MediaMetadataRetriever,
    ms: Long,
    dw: Int,
    dh: Int,
    scrubFrame: MutableState<android.graphics.Bitmap?>,
) {
    if (ms < 0) return
    val b: android.graphics.Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        scrubFrameBitmap(mmr, ms, dw, dh)
    }
    // A null frame keeps the previous bitmap visible.
    if (b != null) scrubFrame.value = b
}
