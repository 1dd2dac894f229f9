package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 成片音轨：不淡出时原样拷贝压缩样本；要淡出时解码 → 结尾 fadeSec 秒线性压到 0 → 重编 AAC-LC。
 * 原始 PCM 音轨交给 AudioClipTranscoder（它自带淡出）。
 */
object AudioFader {
    private const val AAC = "audio/mp4a-latm"
    private const val TIMEOUT_US = 10_000L

    /** 返回音轨格式与样本；没有音轨或处理失败返回 null（成片无声）。 */
    fun prepare(ctx: Context, uri: Uri, fadeSec: Float): AudioClipTranscoder.Result? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(ctx, uri, null)
            val ai = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val fmt = ex.getTrackFormat(ai)
            if (AudioClipTranscoder.needsTranscode(fmt)) {
                ex.release()
                return AudioClipTranscoder.pcmSegmentToAac(ctx, uri, 0L, Long.MAX_VALUE, fadeSec)
            }
            ex.selectTrack(ai)
            return if (fadeSec > 0f) fade(ex, fmt, fadeSec) else copy(ex, fmt)
        } catch (e: Throwable) {
            Log.w("SDBENCH", "音轨处理失败,成片无声: ${e.message}")
            return null
        } finally {
            runCatching { ex.release() }
        }
    }

    private fun copy(ex: MediaExtractor, fmt: MediaFormat): AudioClipTranscoder.Result? {
        val buf = ByteBuffer.allocate(if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 256 * 1024)
        val packets = ArrayList<AudioClipTranscoder.Packet>()
        while (true) {
            buf.clear()
            val n = ex.readSampleData(buf, 0)
            if (n < 0) break
            val a = ByteArray(n); buf.position(0); buf.get(a, 0, n)
            val flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            packets += AudioClipTranscoder.Packet(a, ex.sampleTime, flags)
            ex.advance()
        }
        return if (packets.isEmpty()) null else AudioClipTranscoder.Result(fmt, packets)
    }

    /** 解码 → 淡出 → 编码，两个编解码器串成一条流水。 */
    private fun fade(ex: MediaExtractor, fmt: MediaFormat, fadeSec: Float): AudioClipTranscoder.Result? {
        val mime = fmt.getString(MediaFormat.KEY_MIME)!!
        val durUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
        val fadeUs = (fadeSec * 1_000_000L).toLong()
        val fadeStartUs = if (durUs > 0L) durUs - fadeUs else Long.MAX_VALUE
        var dec: MediaCodec? = null
        var enc: MediaCodec? = null
        try {
            dec = MediaCodec.createDecoderByType(mime); StallProbe.codecsCreated++
            dec.configure(fmt, null, null, 0); dec.start()
            var sr = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            val pending = ArrayDeque<Pair<ByteArray, Long>>()  // 已淡出、待送编码器的 PCM
            val packets = ArrayList<AudioClipTranscoder.Packet>()
            var outFmt: MediaFormat? = null
            var inEos = false; var decEos = false; var encInEos = false; var encEos = false
            val guard = DecodeGuard()
            while (!encEos) {
                if (StallProbe.aborted || guard.stalled()) { Log.w("SDBENCH", "音频淡出停滞,放弃"); return null }
                if (!inEos) {
                    val ii = dec.dequeueInputBuffer(TIMEOUT_US)
                    if (ii >= 0) {
                        val n = ex.readSampleData(dec.getInputBuffer(ii)!!, 0)
                        if (n < 0) { dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                        else { dec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance(); guard.onInputFed() }
                    }
                }
                if (!decEos) {
                    val oi = dec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // HE-AAC 的容器只报基层格式，以解码器实际输出为准
                        sr = dec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        ch = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (oi >= 0) {
                        val ob = dec.getOutputBuffer(oi)!!
                        val a = ByteArray(info.size); ob.position(info.offset); ob.get(a)
                        applyFade(a, info.presentationTimeUs, sr, ch, fadeStartUs, fadeUs)
                        if (a.isNotEmpty()) pending.addLast(a to info.presentationTimeUs)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) decEos = true
                        dec.releaseOutputBuffer(oi, false)
                        guard.onOutput()
                        PipelineProgress.report(Phase.AUDIO_FADE, if (durUs > 0) (info.presentationTimeUs.toFloat() / durUs).coerceIn(0f, 1f) else 0f)
                    }
                }
                // 编码器等解码器报出真实采样率后再建
                if (enc == null && (pending.isNotEmpty() || decEos)) {
                    enc = MediaCodec.createEncoderByType(AAC); StallProbe.codecsCreated++
                    enc.configure(MediaFormat.createAudioFormat(AAC, sr, ch).apply {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                        setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024)
                    }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    enc.start()
                }
                val e = enc ?: continue
                if (!encInEos && (pending.isNotEmpty() || decEos)) {
                    // 故障注入：假装编码器输入槽满了
                    val ii = if (FeatureFlags.consumeAudioEncFull()) MediaCodec.INFO_TRY_AGAIN_LATER else e.dequeueInputBuffer(TIMEOUT_US)
                    if (ii >= 0) {
                        val ib = e.getInputBuffer(ii)!!; ib.clear()
                        val head = pending.removeFirstOrNull()
                        if (head == null) { e.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); encInEos = true }
                        else {
                            val (a, pts) = head
                            val n = minOf(a.size, ib.remaining())
                            ib.put(a, 0, n)
                            e.queueInputBuffer(ii, 0, n, pts, 0)
                            // 放不下的部分按时间顺延，放回队首
                            if (n < a.size) pending.addFirst(a.copyOfRange(n, a.size) to pts + n / 2L / ch * 1_000_000L / sr)
                        }
                    }
                }
                val oi = e.dequeueOutputBuffer(info, 0)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) outFmt = e.outputFormat
                else if (oi >= 0) {
                    val ob = e.getOutputBuffer(oi)!!
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        val a = ByteArray(info.size); ob.position(info.offset); ob.get(a)
                        packets += AudioClipTranscoder.Packet(a, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM.inv())
                    }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) encEos = true
                    e.releaseOutputBuffer(oi, false)
                }
            }
            return if (outFmt == null || packets.isEmpty()) null else AudioClipTranscoder.Result(outFmt, packets)
        } finally {
            runCatching { dec?.stop(); dec?.release() }
            runCatching { enc?.stop(); enc?.release() }
        }
    }

    /** PCM16 小端：fadeStartUs 起增益从 1 线性降到 0。 */
    private fun applyFade(a: ByteArray, ptUs: Long, sr: Int, ch: Int, fadeStartUs: Long, fadeUs: Long) {
        val frames = a.size / 2 / ch
        if (frames <= 0 || ptUs + frames * 1_000_000L / sr < fadeStartUs) return
        val bb = ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN)
        for (f in 0 until frames) {
            val t = ptUs + f * 1_000_000L / sr
            if (t < fadeStartUs) continue
            val gain = ((fadeStartUs + fadeUs - t).toFloat() / fadeUs).coerceIn(0f, 1f)
            for (c in 0 until ch) {
                val o = (f * ch + c) * 2
                bb.putShort(o, (bb.getShort(o) * gain).toInt().toShort())
            }
        }
    }
}
