/*
 * Pulls the first sync frame of a rendered video and caches it as a poster bitmap. The cache key
 * joins the path and the file's modification time, so re-rendering to the same path misses the old
 * entry.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.File

/** 成片的海报帧（视频首个关键帧），按路径和修改时间缓存，重新渲染后自然换新。 */
object Poster {
    /**
     * The cache budget is 16 MiB, and each entry is weighed by its bitmap's byteCount.
     */
    private val lru = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** 读不到或解不出帧时返回 null；只缓存成功取到的帧。 */
    fun ensure(path: String): Bitmap? {
        val key = "$path@${File(path).lastModified()}"
        lru.get(key)?.let { return it }
        val mmr = MediaMetadataRetriever()
        val b = try {
            mmr.setDataSource(path)
            mmr.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (_: Exception) {
            null
        } finally {
            runCatching { mmr.release() }
        }
        if (b != null) lru.put(key, b)
        return b
    }
}
