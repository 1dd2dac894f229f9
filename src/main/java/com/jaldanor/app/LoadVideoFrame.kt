/*
 * Grabs a preview frame from a video.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

private suspend fun loadVideoFrame(ctx: Context, uri: Uri): Bitmap? {
    runCatching {
        val r = MediaMetadataRetriever()
        // The retriever is released in finally on every path.
        try {
        r.setDataSource(ctx, uri)
        // A missing or non-numeric width or height becomes 0 and is passed to scaledSize
        // unchanged.
        val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
        val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
        val (tw, th) = scaledSize(w, h, SAMPLE_LONG_SIDE)
        grabScaledFrame(r, 1_000_000L, tw, th)
        } finally { r.release() }
    }.getOrNull()?.let { return it }
    // This fallback is reached when the retriever path throws, since runCatching swallows the
    // error, or when it yields null.
    return FrameSampler.oneFrameNear(ctx, uri, 1_000L, SAMPLE_LONG_SIDE)
}
