/*
 * Pulls the first audio track from a content URI, feeds its samples from a seek point up to an end
 * time into a platform AAC encoder, and gathers the encoded output as in-memory packets along with
 * the encoder's output format. Raw PCM can be byte-swapped per 16-bit sample when a feature flag
 * is set. A linear fade-out can be scaled into samples before they are queued. Feeding and
 * draining alternate in one loop until the encoder signals end of stream. The extractor and
 * encoder are released in the finally block on every path.
 */
package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Trims a segment of a raw-PCM ("audio/raw") audio track and encodes it to AAC
 * using only platform MediaCodec/MediaExtractor, optionally applying a fade-out.
 */
object AudioClipTranscoder {

    private const val AUDIO_RAW = "audio/raw"
    private const val TARGET_MIME = "audio/mp4a-latm"

    /**
     * Packet times are the encoder's presentation times, which start near zero because input times
     * are shifted by startUs.
     */
    class Packet(val data: ByteArray, val ptUs: Long, val flags: Int)
    class Result(val format: MediaFormat, val packets: List<Packet>)

    private fun isRawPcm(mime: String?) = mime == AUDIO_RAW

    /** True if [audioFormat] is a raw-PCM track that must be transcoded for clipping. */
    fun needsTranscode(audioFormat: MediaFormat?): Boolean {
        // A null format or a format without a mime gives false.
        val mime = audioFormat?.getString(MediaFormat.KEY_MIME) ?: return false
        return isRawPcm(mime)
    }

    /**
     * Trim + fade-out + encode-to-AAC the samples of the first audio track in [uri]
     * with presentation times from [startUs] up to and including [endUs], at the
     * track's native sample rate / channel count.
     *
     * @param fadeSec fade-out duration ending at the end of the source track, or 0 for none.
     * @return the encoded AAC [Result], or null on failure.
     */
    fun pcmSegmentToAac(
        ctx: Context,
        uri: Uri,
        startUs: Long,
        endUs: Long,
        fadeSec: Float = 0f,
    ): Result? {
        // Kept as nullable outer vars so the finally block can release whatever was created before
        // a failure.
        var extractor: MediaExtractor? = null
        var enc: MediaCodec? = null

        try {
            val ex = MediaExtractor()
            extractor = ex
            // If openFileDescriptor returns null, the Context/Uri overload is used instead; the
            // descriptor is closed once setDataSource returns.
            ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                ex.setDataSource(pfd.fileDescriptor)
            } ?: run {
                ex.setDataSource(ctx, uri, null)
            }

            // Picks the first track whose mime starts with "audio/"; tracks with no mime are
            // skipped.
            var ai = -1
            for (i in 0 until ex.trackCount) {
                val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    ai = i
                    break
                }
            }
            if (ai < 0) return null

            val srcFmt = ex.getTrackFormat(ai)
            val srcMime = srcFmt.getString(MediaFormat.KEY_MIME)
            val sr = srcFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val ch = srcFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val srcDurUs = if (srcFmt.containsKey(MediaFormat.KEY_DURATION)) srcFmt.getLong(MediaFormat.KEY_DURATION) else 0L
            // Example: a 10 s track with fadeSec 2 gives fadeStartUs 8_000_000. The fade is placed
            // against the source duration, not endUs, so a clip ending before that point is not
            // faded. A missing duration or zero fadeSec leaves the Long.MAX_VALUE sentinel,
            // meaning no fade.
            val fadeStartUs = if (fadeSec > 0f && srcDurUs > 0L) srcDurUs - (fadeSec * 1_000_000L).toLong() else Long.MAX_VALUE
            val rawPcmSwap = isRawPcm(srcMime) && FeatureFlags.trimPcmSwap16

            Log.i(
                "SDBENCH",
                "TRIM_AUDIO_TC begin mime=$srcMime sr=$sr ch=$ch swap=$rawPcmSwap " +
                    "startMs=${startUs / 1000} endMs=${endUs / 1000}",
            )

            ex.selectTrack(ai)

            // The encoder uses the source rate and channel count, so nothing is resampled; a
            // missing rate or channel key throws and ends in the catch with null.
            val encFmt = MediaFormat.createAudioFormat(TARGET_MIME, sr, ch).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512 * 1024)
            }
            enc = MediaCodec.createEncoderByType(TARGET_MIME)
            StallProbe.codecsCreated++
            enc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            // The sync seek can land before startUs; those earlier samples are still fed, and
            // their timestamps clamp to 0 at the queue call.
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val packets = ArrayList<Packet>()
            val info = MediaCodec.BufferInfo()
            var encFormat: MediaFormat? = null
            var inputEos = false
            var outputEos = false
            var firstBlock = true
            var fedBytes = 0L

            // Polls with zero timeout, drops codec-config buffers, copies the other output into
            // packets, records format changes and sets outputEos on the end-of-stream buffer.
            fun drainEncoder() {
                while (true) {
                    val oi = enc.dequeueOutputBuffer(info, 0)
                    when {
                        oi == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> encFormat = enc.outputFormat
                        oi >= 0 -> {
                            val ob = enc.getOutputBuffer(oi)!!
                            // AAC setup data is not kept as a packet; the output format reported
                            // by INFO_OUTPUT_FORMAT_CHANGED carries it.
                            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0
                            if (info.size > 0) {
                                val a = ByteArray(info.size); ob.position(info.offset); ob.get(a)
                                packets.add(Packet(a, info.presentationTimeUs, info.flags))
                            }
                            val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            enc.releaseOutputBuffer(oi, false)
                            if (eos) { outputEos = true; return }
                        }
                        // Other info codes: keep polling.
                    }
                }
            }

            // Each pass feeds at most one input buffer, waiting up to 10 ms, then drains all
            // output that is ready.
            while (!outputEos) {
                if (!inputEos) {
                    val ii = enc.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val ib = enc.getInputBuffer(ii)!!
                        ib.clear()
                        val sampleTime = ex.sampleTime
                        // sampleTime is -1 once the extractor is exhausted, and the range is
                        // inclusive, so a sample stamped exactly endUs is still encoded.
                        val size = if (sampleTime in 0..endUs) ex.readSampleData(ib, 0) else -1
                        if (size >= 0) {
                            // The swap runs before the fade and the log, so both read
                            // little-endian samples.
                            if (rawPcmSwap) swap16(ib, size)
                            if (fadeStartUs != Long.MAX_VALUE) {
                                applyFade(ib, size, sampleTime, sr, ch, fadeStartUs, fadeSec)
                            }
                            if (firstBlock) {
                                logFirstSamples(ib, size)
                                firstBlock = false
                            }
                            enc.queueInputBuffer(ii, 0, size, max(0L, sampleTime - startUs), 0)
                            fedBytes += size
                            ex.advance()
                        } else {
                            // At end of stream sampleTime can be -1; max clamps the timestamp of
                            // this empty end-of-stream buffer to 0.
                            enc.queueInputBuffer(ii, 0, 0, max(0L, ex.sampleTime - startUs), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEos = true
                        }
                    }
                }
                drainEncoder()
            }

            // A run with no reported format or no packets gives null rather than a partial result.
            val outFormat = encFormat
            if (outFormat == null) {
                Log.w("SDBENCH", "TRIM_AUDIO_TC no encFormat")
                return null
            }
            if (packets.isEmpty()) {
                Log.w("SDBENCH", "TRIM_AUDIO_TC empty packets fedBytes=$fedBytes")
                return null
            }
            Log.i("SDBENCH", "TRIM_AUDIO_TC done packets=${packets.size} fedBytes=$fedBytes")
            return Result(outFormat, packets)
        } catch (e: Throwable) {
            Log.w("SDBENCH", "TRIM_AUDIO_TC_FAIL ${e.javaClass.simpleName}:${e.message}")
            return null
        } finally {
            // Each call has its own try so one failing release cannot skip the others.
            try { enc?.stop() } catch (_: Throwable) {}
            try { enc?.release() } catch (_: Throwable) {}
            try { extractor?.release() } catch (_: Throwable) {}
        }
    }

    /** Multiply PCM16 samples from [fadeStartUs] on by a linear fade-out ramp. */
    private fun applyFade(bb: ByteBuffer, size: Int, ptUs: Long, sr: Int, ch: Int, fadeStartUs: Long, fadeSec: Float) {
        // Bytes to frames: 2 bytes per sample times channels, so 4096 bytes of stereo give 1024
        // frames.
        val frames = size / 2 / ch
        if (frames <= 0) return
        // Skip the block entirely if it ends before the fade window.
        if (ptUs + frames.toLong() * 1_000_000L / sr < fadeStartUs) return
        val fadeDurUs = (fadeSec * 1_000_000L).toLong()
        val usPerFrame = 1_000_000.0 / sr
        var o = 0
        for (f in 0 until frames) {
            val t = ptUs + (f * usPerFrame).toLong()
            // Gain falls linearly from 1 at fadeStartUs to 0 at fadeStartUs + fadeDurUs; halfway
            // through a 2 s fade it is 0.5, and past the end it clamps to 0.
            val gain = if (t < fadeStartUs) 1f else (((fadeStartUs + fadeDurUs - t).toFloat()) / fadeDurUs).coerceIn(0f, 1f)
            if (gain < 1f) {
                for (c in 0 until ch) {
                    val lo = bb.get(o).toInt() and 0xFF
                    val hi = bb.get(o + 1).toInt()
                    // Absolute get and put leave the buffer position untouched; samples are signed
                    // little-endian.
                    val v = ((hi shl 8) or lo).toShort()
                    val s = ((v * gain).toInt()).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    bb.put(o, (s and 0xFF).toByte())
                    bb.put(o + 1, ((s shr 8) and 0xFF).toByte())
                    o += 2
                }
            } else {
                // Frames at full gain are skipped by advancing past all their channels.
                o += ch * 2
            }
        }
    }

    /** Swap adjacent bytes (BE<->LE) of the first [size] bytes in [bb], in place. */
    private fun swap16(bb: ByteBuffer, size: Int) {
        var i = 0
        // An odd trailing byte is left as it is.
        while (i + 1 < size) {
            val a = bb.get(i)
            val b = bb.get(i + 1)
            bb.put(i, b)
            bb.put(i + 1, a)
            i += 2
        }
        // Leaves the buffer framing exactly the swapped bytes.
        bb.position(0)
        bb.limit(size)
    }

    // Logs the first PCM16 samples, read as little-endian.
    private fun logFirstSamples(bb: ByteBuffer, size: Int) {
        // Reads at most 8 interleaved samples, whatever the channel count.
        val n = minOf(8, size / 2)
        val sb = StringBuilder()
        for (s in 0 until n) {
            val lo = bb.get(s * 2).toInt() and 0xFF
            val hi = bb.get(s * 2 + 1).toInt()
            sb.append(((hi shl 8) or lo)).append(' ')
        }
        Log.i("SDBENCH", "TRIM_AUDIO_TC firstSamplesLE=[$sb]")
    }
}
