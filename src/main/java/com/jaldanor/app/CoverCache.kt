/*
 * An in-memory cover bitmap cache keyed by media id, evicting least recently used entries by total
 * bitmap bytes.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.util.LruCache

/** 封面预览的图缓存（按媒体 id）——容量按最大内存 1/8 起（≥8 MiB），按 Bitmap 字节数计 */
internal object CoverCache {
    /**
     * For example, a 256 MiB heap limit gives a 32 MiB capacity; a 32 MiB limit is raised to the 8
     * MiB floor.
     */
    private val lru = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 8).toInt()).coerceAtLeast(8 * 1024 * 1024)
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    fun get(id: String): Bitmap? = lru.get(id)
    /**
     * Any exception from put is swallowed, so the caller never fails on caching.
     */
    fun put(id: String, b: Bitmap) { runCatching { lru.put(id, b) } }
}
