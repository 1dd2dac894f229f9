package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock

/**
 * 解码取证探针（仅诊断包）：对源视频列出轨道格式与可用解码器，
 * 再用默认解码器试解前几帧、记下首帧耗时，结果进故障报告的「解码取证探针」段。
 */
object DecodeProbe {
    private const val PROBE_FRAMES = 5
    private const val TIMEOUT_US = 10_000L

    @Volatile private var enabled = false
    @Volatile var report: String = "(未运行)"
        private set

    fun reset(enabled: Boolean) {
        this.enabled = enabled
        report = if (enabled) "(未运行)" else "(非诊断包,未启用)"
    }

    fun run(ctx: Context, uri: Uri?) {
        if (!enabled) return
        if (uri == null) { report = "(无视频)"; return }
        report = runCatching { probe(ctx, uri) }.getOrElse { "探针异常: $it" }
    }

    private fun probe(ctx: Context, uri: Uri): String = buildString {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(ctx, uri, null)
            var video = -1
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                append("轨道").append(i).append(": ").append(f).append('\n')
                if (video < 0 && f.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) video = i
            }
            if (video < 0) { append("无视频轨"); return@buildString }
            val fmt = ex.getTrackFormat(video)
            val mime = fmt.getString(MediaFormat.KEY_MIME)!!
            val w = fmt.getInteger(MediaFormat.KEY_WIDTH); val h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
            append("备选解码器: ").append(DecodeGuard.alternativeDecoders(mime, w, h, "").joinToString().ifEmpty { "(无)" })
            append("\n软解: ").append(DecodeGuard.pickSoftwareDecoder(mime, w, h) ?: "(无)").append('\n')
            ex.selectTrack(video)
            val codec = MediaCodec.createDecoderByType(mime)
            StallProbe.codecsCreated++
            append("默认解码器: ").append(codec.name).append('\n')
            try {
                codec.configure(fmt, null, null, 0)
                codec.start()
                val t0 = SystemClock.elapsedRealtime()
                val info = MediaCodec.BufferInfo()
                var frames = 0; var firstMs = -1L; var inEof = false
                val guard = DecodeGuard()
                while (frames < PROBE_FRAMES && !guard.stalled()) {
                    if (!inEof) inEof = guard.feed(codec, ex, TIMEOUT_US) == true
                    val oi = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (oi >= 0) {
                        codec.releaseOutputBuffer(oi, false)
                        if (info.size > 0) { frames++; guard.onOutput(); if (firstMs < 0) firstMs = SystemClock.elapsedRealtime() - t0 }
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                append("试解: ").append(frames).append('/').append(PROBE_FRAMES).append(" 帧")
                append(if (firstMs >= 0) " 首帧 ${firstMs}ms" else " 未出帧")
                if (guard.stalled()) append(" (停滞)")
            } finally {
                runCatching { codec.stop() }; codec.release()
            }
        } finally {
            ex.release()
        }
    }
}
