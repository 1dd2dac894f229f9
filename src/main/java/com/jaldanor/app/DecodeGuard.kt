/*
 * Detects a stuck MediaCodec decoder from timestamps and ranks other decoders to fall back to.
 * feed() pushes extractor samples into the codec and either records input progress or, at end of
 * stream, switches the guard into draining. Callers report each decoded frame through onOutput().
 * stalled() compares the elapsed times with the thresholds for the current phase, and reset()
 * restarts both clocks. The companion functions scan MediaCodecList for decoders of the same mime
 * type and frame size, returning either an ordered list or one software decoder.
 */
package com.jaldanor.app

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.os.Build
import android.os.SystemClock

/**
 * 解码器看门狗：
 *   onInputFed()  = 送入了一帧
 *   onOutput()    = 吐出了一帧
 *   onDrain()     = 输入已喂尽 → 进入收尾阶段，改用更宽的 drainStallMs 判定
 *   stalled()     = 超时未见进展或输出 → 视为卡死
 */
class DecodeGuard(
    private val bothStalledMs: Long = 6_000L,
    private val outputStarveMs: Long = 8_000L,
    private val drainStallMs: Long = 20_000L
) {
    /**
     * Both clocks start at construction, so the first stall window is measured from when the guard
     * was created.
     */
    private var lastProgressAt = SystemClock.elapsedRealtime()  // 最近一次（喂入或输出）的进展
    private var lastOutputAt = SystemClock.elapsedRealtime()    // 最近一次真实出帧
    private var draining = false

    fun onOutput() {
        lastProgressAt = SystemClock.elapsedRealtime()
        lastOutputAt = lastProgressAt
        StallProbe.touch()
    }

    fun onInputFed() {
        lastProgressAt = SystemClock.elapsedRealtime()
    }

    fun onDrain() {
        draining = true
    }

    /** 收尾阶段只看距上次输出的时长；否则进展或输出任一超时即算卡死。*/
    fun stalled(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Draining stays true until reset(), and only output age counts here because no more input
        // can arrive.
        if (draining) return now - lastOutputAt >= drainStallMs
        // With the defaults, input fed 3 s ago and the last frame out 9 s ago gives 9000 >= 8000,
        // which counts as a stall even though feeding still progresses.
        return now - lastProgressAt >= bothStalledMs || now - lastOutputAt >= outputStarveMs
    }

    fun reset() {
        lastProgressAt = SystemClock.elapsedRealtime()
        lastOutputAt = lastProgressAt
        draining = false
    }

    companion object {
        /** 该帧尺寸下可用于 mime 的备选解码器名（排除 encoder、current 与 .secure）。
         *  排序：支持该尺寸的优先，其次硬解，其次与 current 不同族（c2.* 与非 c2.*），最后按名字。*/
        fun alternativeDecoders(mime: String, w: Int, h: Int, current: String): List<String> {
            // Splits codecs into two families, "c2." names and all others, so a fallback from the
            // other family ranks higher.
            val currentIsC2 = current.startsWith("c2.")
            val names = ArrayList<String>()
            val sw = ArrayList<Boolean>()
            val altFamily = ArrayList<Boolean>()
            val szOk = ArrayList<Boolean>()
            // The four lists are parallel and share one index, so every accepted codec must be
            // appended to all of them in the same order.
            for (info in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
                if (info.isEncoder) continue
                if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) continue
                val n = info.name
                if (n == current || n.contains(".secure")) continue
                // A codec whose capability lookup throws or has no video capabilities is skipped.
                val caps = runCatching { info.getCapabilitiesForType(mime).videoCapabilities }.getOrNull() ?: continue
                // 尺寸过滤：查询失败视为不支持
                val szSupported = runCatching { caps.isSizeSupported(w, h) }.getOrDefault(false)
                // Before API 29 isSoftwareOnly is unavailable, so the software check falls back to
                // name prefixes.
                val isSw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isSoftwareOnly
                    else n.startsWith("OMX.google.") || n.startsWith("c2.android.")
                // 纯软解仅在开关允许时纳入
                if (isSw && !FeatureFlags.ladderAllowSoftware) continue
                // Software decoders stay in the list even when the size check fails, but they sort
                // after every size-supporting entry.
                if (!szSupported && !isSw) continue // 硬解尺寸外直接排除
                names += n
                sw += isSw
                altFamily += (n.startsWith("c2.") != currentIsC2) // 与 current 不同族（c2 vs 非 c2）
                szOk += szSupported
            }
            // For example, a hardware decoder that supports the size beats a software one that
            // also supports it, and among equals the other-family decoder comes first, then names
            // in alphabetical order.
            return names.indices.sortedWith(
                compareBy({ if (szOk[it]) 0 else 1 }, { if (sw[it]) 1 else 0 }, { if (altFamily[it]) 0 else 1 }, { names[it] })
            ).map { names[it] }
        }

        /** 首个支持 mime 且支持该尺寸的纯软解解码器名；没有则返回 null。*/
        fun pickSoftwareDecoder(mime: String, w: Int, h: Int): String? {
            for (info in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
                if (info.isEncoder) continue
                if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) continue
                val isSw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isSoftwareOnly
                    else info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.")
                if (!isSw) continue // 只要软解器，硬解不碰
                val caps = runCatching { info.getCapabilitiesForType(mime).videoCapabilities }.getOrNull() ?: continue
                // Returns the first match in MediaCodecList order. Unlike alternativeDecoders, it
                // does not exclude .secure names or check the software flag.
                if (runCatching { caps.isSizeSupported(w, h) }.getOrDefault(false)) return info.name
            }
            return null
        }
    }
}

/**
 * Feeds [codec] the extractor's next sample, or end of stream once there is none, and tells the guard:
 * null when no input buffer was free, else whether end of stream was queued.
 */
fun DecodeGuard.feed(codec: MediaCodec, ex: MediaExtractor, timeoutUs: Long): Boolean? {
    // Returns null when no input buffer frees up within timeoutUs, and nothing is queued in that
    // case.
    val ii = codec.dequeueInputBuffer(timeoutUs)
    if (ii < 0) return null
    val n = ex.readSampleData(codec.getInputBuffer(ii)!!, 0)
    // A negative size means the extractor has no more samples, so an empty end-of-stream buffer is
    // queued and the guard switches to draining.
    if (n < 0) {
        codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        onDrain()
        return true
    }
    codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0)
    // Advancing only after queueing keeps the sample from being skipped, and feeding counts as
    // progress but never as output.
    ex.advance(); onInputFed()
    return false
}
