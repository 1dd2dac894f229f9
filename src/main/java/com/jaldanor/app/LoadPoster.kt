package com.jaldanor.app

import android.graphics.Bitmap

/**
 * Delegates poster loading for the path entirely to Poster.ensure.
 */
internal suspend fun loadPoster(path: String): Bitmap? {
    return Poster.ensure(path)
}
