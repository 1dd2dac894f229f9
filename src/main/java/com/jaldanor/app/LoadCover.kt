/*
 * Decodes a work item's cover file to a bitmap and caches it by id. Returns null when there is no
 * cover or decoding fails.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal suspend fun loadCover(w: WorkItem): Bitmap? {
    val f = w.cover ?: return null
    val b = runCatching { BitmapFactory.decodeFile(f.path) }.getOrNull()
    if (b != null) CoverCache.put(w.id, b)
    return b
}
