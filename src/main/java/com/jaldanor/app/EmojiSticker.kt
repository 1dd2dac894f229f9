/*
 * Draws a single glyph centred and scaled to fill a transparent square ARGB bitmap. One bitmap is
 * cached and reused while its width matches the requested size; it is recycled when replaced or on
 * release.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.max

/**
 * 透明底 🙂 位图（单例缓存），纯 Canvas 绘制于透明背景。
 */
object EmojiSticker {
    private const val GLYPH = "\uD83D\uDE42"  // 🙂 smiling face

    @Volatile private var cache: Bitmap? = null

    fun get(sizePx: Int): Bitmap {
        // Requests are clamped, so 0 gives an 8-pixel bitmap and 5000 gives 1024, and the cache
        // compares against the clamped size.
        val size = sizePx.coerceIn(8, 1024)
        // This lock-free check relies on the volatile field to see a bitmap published under the
        // lock.
        cache?.let { if (!it.isRecycled && it.width == size) return it }
        synchronized(this) {
            // The check repeats under the lock so two threads asking for the same size draw only
            // once.
            cache?.let { if (!it.isRecycled && it.width == size) return it }
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                textSize = size.toFloat()
            }
            // 量度后缩放到占满画布
            val bounds = Rect()
            paint.getTextBounds(GLYPH, 0, GLYPH.length, bounds)
            if (bounds.width() > 0 && bounds.height() > 0) {
                // This rescales so the larger measured side fills the canvas: size 100 with an
                // 80-pixel-wide bound gives textSize 125.
                paint.textSize = size * (size.toFloat() / max(bounds.width(), bounds.height()))
                paint.getTextBounds(GLYPH, 0, GLYPH.length, bounds)
            }
            // Subtracting left and top moves from the baseline origin so the measured box is
            // centred.
            val x = (size - bounds.width()) / 2f - bounds.left
            val y = (size - bounds.height()) / 2f - bounds.top
            canvas.drawText(GLYPH, x, y, paint)
            cache?.takeIf { !it.isRecycled }?.recycle()
            cache = bitmap
            return bitmap
        }
    }

    fun release() {
        synchronized(this) {
            cache?.takeIf { !it.isRecycled }?.recycle()
            cache = null
        }
    }
}
