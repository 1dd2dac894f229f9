/*
 * Keeps a list of MediaCodec instances guarded by the list's own lock; release stops and releases
 * each one, ignoring failures, logs how many were freed, then empties the list.
 */
package com.jaldanor.app

import android.media.MediaCodec
import android.util.Log

/**
 * Holds MediaCodec instances until [release].
 */
object CodecHog {
    private val held = mutableListOf<MediaCodec>()
    fun acquire(n: Int, mime: String, w: Int, h: Int) {
        // Intentionally a no-op.
    }
    fun release() {
        synchronized(held) {
            if (held.isEmpty()) return
            held.forEach { runCatching { it.stop() }; runCatching { it.release() } }
            Log.w("SDBENCH", "CODECHOG 释放 ${held.size} 个")
            held.clear()
        }
    }
    val count: Int get() = synchronized(held) { held.size }
}
