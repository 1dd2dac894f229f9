package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log

/**
 * 导入前的可解码判断：找得到视频轨、本机有对应解码器、试解能在看门狗时限内出第一帧。
 * 能解返回 null；否则返回给用户看的原因（也记进排障报告的 importReject）。
 */
fun checkDecodable(ctx: Context, uri: Uri): String? {
    val ex = MediaExtractor()
    try {
        try { ex.setDataSource(ctx, uri, null) } catch (e: Throwable) {
            Log.w("SDBENCH", "导入检查: 打不开 $uri", e)
            return "文件打不开，可能已损坏，或不是手机能识别的视频格式。"
        }
        val vi = ex.videoTrack() ?: return "文件里没有找到视频画面（可能是纯音频或已损坏）。"
        val fmt = ex.getTrackFormat(vi)
        val mime = fmt.getString(MediaFormat.KEY_MIME)!!
        val w = if (fmt.containsKey(MediaFormat.KEY_WIDTH)) fmt.getInteger(MediaFormat.KEY_WIDTH) else 0
        val h = if (fmt.containsKey(MediaFormat.KEY_HEIGHT)) fmt.getInteger(MediaFormat.KEY_HEIGHT) else 0
        // 系统按格式挑不出时，再看看备选解码器里有没有认这个尺寸的
        val name = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(fmt) }.getOrNull()
            ?: DecodeGuard.alternativeDecoders(mime, w, h, "").firstOrNull()
            ?: return "这台手机解不了这种视频格式（$mime ${w}×$h），换一段普通录制的视频试试。"
        ex.selectTrack(vi)
        return if (firstFrameDecodes(ex, fmt, name)) null
        else "视频解码没能出画面，文件可能已损坏（$mime ${w}×$h）。"
    } finally {
        runCatching { ex.release() }
    }
}

/** 试解：喂样本直到吐出第一帧；DecodeGuard 判卡死或喂完也没出帧即算失败。 */
private fun firstFrameDecodes(ex: MediaExtractor, fmt: MediaFormat, name: String): Boolean {
    val codec = try { MediaCodec.createByCodecName(name) } catch (e: Throwable) { return false }
    StallProbe.codecsCreated++
    return try {
        codec.configure(fmt, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        val guard = DecodeGuard()
        var inEof = false
        while (!guard.stalled()) {
            if (!inEof) inEof = guard.feed(codec, ex, 10_000L) == true
            val oi = codec.dequeueOutputBuffer(info, 10_000L)
            if (oi >= 0) {
                codec.releaseOutputBuffer(oi, false)
                if (info.size > 0) { guard.onOutput(); return true }
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return false
            }
        }
        Log.w("SDBENCH", "导入检查: $name 试解超时未出帧")
        false
    } catch (e: Throwable) {
        Log.w("SDBENCH", "导入检查: $name 试解失败", e)
        false
    } finally {
        runCatching { codec.stop() }; runCatching { codec.release() }
    }
}

/** The index of the first video track, or null when there is none. */
fun MediaExtractor.videoTrack(): Int? =
    (0 until trackCount).firstOrNull { getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
