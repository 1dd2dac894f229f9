package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * 无损剪切：把源视频 [startMs, endMs] 的样本原样搬进新 MP4，不重新编码。
 * 视频从 startMs 之前最近的关键帧起（这一刻是成片的 0 点），音频跟同一起点；
 * 压缩音频（AAC 等）直接搬，原始 PCM 装不进 MP4，经 AudioClipTranscoder 转成 AAC。
 * 不是 suspend：自测从普通线程调用。失败返回 false，且不留输出文件。
 */
object ClipTrimmer {

    fun trim(ctx: Context, src: Uri, startMs: Long, endMs: Long, out: File): Boolean {
        var muxer: MediaMuxer? = null
        val ok = try {
            // 输出目录（cacheDir/trim）第一次用时还不存在
            out.parentFile?.mkdirs()
            val formats = open(ctx, src).run { try { (0 until trackCount).map { getTrackFormat(it) } } finally { release() } }
            val vi = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            val ai = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            if (vi < 0) false else {
                val m = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
                remux(ctx, src, m, formats, vi, ai, startMs * 1000, endMs * 1000) && Mp4Validator.videoTrackIntact(out)
            }
        } catch (e: Throwable) {
            Log.w("SDBENCH", "TRIM_FAIL ${e.javaClass.simpleName}:${e.message}")
            false
        } finally {
            runCatching { muxer?.release() }
        }
        if (!ok) out.delete()
        Log.i("SDBENCH", "TRIM ${startMs}~${endMs}ms ok=$ok")
        return ok
    }

    private fun remux(
        ctx: Context, src: Uri, m: MediaMuxer, formats: List<MediaFormat>,
        vi: Int, ai: Int, startUs: Long, endUs: Long,
    ): Boolean {
        val vf = formats[vi]
        if (vf.containsKey(MediaFormat.KEY_ROTATION)) m.setOrientationHint(vf.getInteger(MediaFormat.KEY_ROTATION))
        val buf = ByteBuffer.allocateDirect(
            maxOf(2 shl 20, formats.maxOf { if (it.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) it.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0 })
        )
        val vEx = open(ctx, src)
        try {
            vEx.selectTrack(vi)
            vEx.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val t0 = vEx.sampleTime
            if (t0 < 0 || t0 > endUs) return false
            // 原始 PCM 先整段转码；转不成就不剪（调用方会退回完整视频）
            val aac = if (ai >= 0 && AudioClipTranscoder.needsTranscode(formats[ai]))
                AudioClipTranscoder.pcmSegmentToAac(ctx, src, t0, endUs) ?: return false else null
            val vt = m.addTrack(vf)
            val at = if (ai < 0) -1 else m.addTrack(aac?.format ?: formats[ai])
            m.start()
            if (copy(vEx, m, vt, t0, endUs, buf) == 0) return false
            if (aac != null) {
                val info = MediaCodec.BufferInfo()
                for (p in aac.packets) {
                    info.set(0, p.data.size, p.ptUs, p.flags)
                    m.writeSampleData(at, ByteBuffer.wrap(p.data), info)
                }
            } else if (at >= 0) {
                val aEx = open(ctx, src)
                try {
                    aEx.selectTrack(ai)
                    aEx.seekTo(t0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    copy(aEx, m, at, t0, endUs, buf)
                } finally { aEx.release() }
            }
            m.stop()
            return true
        } finally {
            vEx.release()
        }
    }

    /** 搬 [t0, endUs] 内的样本，时间平移到从 0 起；返回写入的样本数。 */
    private fun copy(ex: MediaExtractor, m: MediaMuxer, track: Int, t0: Long, endUs: Long, buf: ByteBuffer): Int {
        val info = MediaCodec.BufferInfo()
        var n = 0
        while (true) {
            val t = ex.sampleTime
            if (t < 0 || t > endUs) break
            buf.clear()
            val size = ex.readSampleData(buf, 0)
            if (size < 0) break
            // 关键帧之前的样本（音频的前几包、开放 GOP 的前导 B 帧）不要
            if (t >= t0) {
                buf.position(0).limit(size)
                val key = ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, size, t - t0, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                m.writeSampleData(track, buf, info)
                n++
                StallProbe.touch()
            }
            if (!ex.advance()) break
        }
        return n
    }

    private fun open(ctx: Context, src: Uri) = MediaExtractor().apply { setDataSource(ctx, src, null) }
}
