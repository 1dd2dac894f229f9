package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log

/** 抽帧统一按此长边缩放 */
const val SAMPLE_LONG_SIDE = 720

/** 按源片元数据 + 目标长边算分析帧尺寸 */
fun scaledSize(w: Int, h: Int, longSide: Int): Pair<Int, Int> {
    // Missing or invalid metadata size falls back to a longSide square.
    if (w <= 0 || h <= 0) return longSide to longSide
    // Scale only shrinks. For example, 1920x1080 at 720 gives s = 0.375, so the frame is 720x405.
    // Smaller sources keep their size.
    val s = (longSide.toFloat() / maxOf(w, h)).coerceAtMost(1f)
    // A floor of 2 keeps extreme aspect ratios from yielding a zero dimension.
    return maxOf(2, (w * s).toInt()) to maxOf(2, (h * s).toInt())
}

/** MMR 兜底按时间号逐帧取缩放后位图（守卫三件套 = aborted/touch/onProgress） */
internal fun sampleViaMmr(
    ctx: Context, uri: Uri, sampleMs: Long, maxSamples: Int,
    onProgress: (Float) -> Unit,
): List<Pair<Long, Bitmap>> {
    val frames = mutableListOf<Pair<Long, Bitmap>>()
    val mmr = MediaMetadataRetriever()
    try {
        mmr.setDataSource(ctx, uri)
        val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
        val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
        // Without duration and size the loop has no bound or target size, so nothing is sampled.
        if (durMs <= 0 || w <= 0 || h <= 0) return emptyList()
        val (dw, dh) = run {
            // Unlike scaledSize, s is not capped at 1, so sources under 720 are scaled up.
            val s = SAMPLE_LONG_SIDE.toFloat() / maxOf(w, h)
            (w * s).toInt().coerceAtLeast(2) to (h * s).toInt().coerceAtLeast(2)
        }
        var ts = 0L; var n = 0
        while (ts < durMs && n < maxSamples) {
            if (StallProbe.aborted) {
                Log.w("SDBENCH", "MMR 兜底抽帧:总兜底中止"); break
            }
            // Timestamps are in microseconds. A frame that fails to decode is skipped and does not
            // count toward maxSamples.
            grabScaledFrame(mmr, ts * 1000L, dw, dh)?.let {
                frames.add(ts to it); n++
            }
            StallProbe.touch()
            // Progress is reported before advancing, so it stays below 1.
            onProgress(ts.toFloat() / durMs)
            ts += sampleMs
        }
    } catch (e: Throwable) {
        Log.e("SDBENCH", "MMR 兜底抽帧失败", e)
    } finally {
        // Any exception above still returns the frames gathered so far.
        runCatching { mmr.release() }
    }
    return frames
}

/** MMR 缩放抽帧的平台分支（getScaledFrameAtTime API 27+，低版本退原尺寸）。 */
fun grabScaledFrame(
    r: MediaMetadataRetriever, tUs: Long, dw: Int, dh: Int,
): Bitmap? =
    try {
        // getScaledFrameAtTime exists only from API 27. Older versions return full-size frames.
        if (Build.VERSION.SDK_INT >= 27)
            r.getScaledFrameAtTime(tUs, MediaMetadataRetriever.OPTION_CLOSEST, dw, dh)
        else r.getFrameAtTime(tUs, MediaMetadataRetriever.OPTION_CLOSEST)
    } catch (e: Throwable) {
        null
    }
