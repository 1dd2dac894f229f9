/*
 * Turns an audio uri into beat timestamps in seconds. The first audio track is decoded with
 * MediaExtractor and MediaCodec into a mono float buffer. That buffer is reduced frame by frame to
 * a mel-band onset envelope, searched by autocorrelation for a tempo, and tracked by dynamic
 * programming into beat frames. detect keeps only the last uri's result in a single-entry cache,
 * and the mel filter bank is reused while the sample rate stays the same. The sr returned by
 * decoding must reach every later stage, because each one turns frames into seconds through sr /
 * HOP.
 */
package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 音频节拍检测：解码音频 PCM → onset 强度 → 自相关估计 BPM → DP 节拍追踪 → 拍点时戳。
 */
object AudioBeats {

    // librosa 默认参数
    private const val N_FFT = 2048
    /**
     * Hop between analysis frames in samples; frame index f starts at sample f * HOP, so at 44100
     * Hz there are about 86.13 frames per second.
     */
    private const val HOP = 512
    private const val N_MELS = 128
    /**
     * Ceiling in seconds on how much audio is decoded when full-length sampling is enabled.
     */
    private const val BEATS_MAX_SEC_CAP = 180

    /**
     * 检测音频节拍时戳（秒，相对曲首，升序）。失败/静音返回空数组。
     * 结果按音频 uri 在内存缓存，同一 uri 只解码分析一次。
     */
    @Volatile private var cache: Pair<String, FloatArray>? = null
    /**
     * Forces the next detect call to decode again, even for the same uri.
     */
    fun clearCache() { cache = null }

    /**
     * Cache lookup compares the uri string only, so another uri replaces the single cached entry.
     */
    fun detect(ctx: Context, uri: Uri): FloatArray {
        val key = uri.toString()
        cache?.let { if (it.first == key) {
            Log.i("SDBENCH", "音频节拍:命中缓存,跳过重算")
            return it.second
        } }
        // Empty results are cached as well, so a failed uri is not analysed again until clearCache
        // is called.
        return detectUncached(ctx, uri).also { cache = key to it }
    }

    private fun detectUncached(ctx: Context, uri: Uri): FloatArray {
        StallProbe.mark("音频节拍分析")
        PipelineProgress.report(Phase.BEAT)
        // Any decode failure, abort or stall makes this null and yields an empty array.
        val (pcm, sr, capSec) = decodePcmMono(ctx, uri) ?: return FloatArray(0)
        // Under one second of mono samples (pcm.size < sr) is treated as too short to analyse.
        if (pcm.size < sr) return FloatArray(0)
        val oenv = onsetStrength(pcm, sr)
        // Fewer than 16 onset frames gives too little data for the autocorrelation and tracking
        // steps.
        if (oenv.size < 16) return FloatArray(0)
        val tempo = estimateTempo(oenv, sr)
        val beats = beatTrackDp(oenv, sr, tempo)
        Log.i("SDBENCH", "节拍检测: sr=$sr BPM=${"%.1f".format(tempo)} 拍数=${beats.size} 覆盖到=${"%.1f".format(beats.lastOrNull() ?: 0f)}s 取样上限=${capSec}s")
        // 太少（<6 拍）视为失败，返回空
        return if (beats.size < 6) FloatArray(0) else beats
    }

    // ---------- 解码：MediaCodec 流式解码 + 声道平均 + 截取前 capSec 秒 ----------

    /** 返回 (单声分析缓冲, 分析 sr, 实际取样秒数上限)——beatsFullLength 开关打开时上限跟随真实片长。 */
    private fun decodePcmMono(ctx: Context, uri: Uri): Triple<FloatArray, Int, Int>? {
        // Held as nullable vars outside try so the finally block can release whatever was created
        // before a failure.
        var ex: MediaExtractor? = null
        var codec: MediaCodec? = null
        return try {
            ex = MediaExtractor()
            // 优先按 fd 打开，拿不到 fd 时回落 uri
            ctx.contentResolver.openFileDescriptor(uri, "r").use { pfd ->
                if (pfd != null) ex.setDataSource(pfd.fileDescriptor)
                else ex.setDataSource(ctx, uri, null)
            }
            // Picks the first track whose MIME type starts with audio/; any later audio tracks are
            // ignored.
            var trackIdx = -1
            var fmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    trackIdx = i; fmt = f; break
                }
            }
            // With no audio track the function returns null, and finally still releases the
            // extractor.
            fmt ?: return null
            ex.selectTrack(trackIdx)
            // sr and ch start from the container's values and may be replaced by the decoder's
            // output format further down.
            var sr = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // 解封装报的原始值，用于与解码器实际输出比较
            val demuxSr = sr
            val demuxCh = ch
            val mime = fmt.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            StallProbe.codecsCreated++
            codec.configure(fmt, null, null, 0)
            codec.start()

            // Initial capacity of eight seconds of mono samples; the buffer grows on demand while
            // decoding.
            var pcm = FloatArray(sr * 8)
            var n = 0
            val info = MediaCodec.BufferInfo()
            var inEof = false; var outEof = false
            // 取样上限 = 片长 + 2 秒，限制在 30..BEATS_MAX_SEC_CAP 秒；开关关时固定 30 秒
            val durSec = if (fmt.containsKey(MediaFormat.KEY_DURATION))
                (fmt.getLong(MediaFormat.KEY_DURATION) / 1e6).toInt() + 2 else 30
            // Example: a 200.5 s track gives durSec 202, which is capped to 180; a 10 s track
            // gives 12, which is raised to 30. With the flag off the cap is always 30.
            val capSec = if (FeatureFlags.beatsFullLength)
                durSec.coerceIn(30, BEATS_MAX_SEC_CAP) else 30
            val guard = DecodeGuard()

            // Each pass may feed one input buffer and drain one output buffer, with 10 ms dequeue
            // timeouts, until the end-of-stream flag appears on output.
            while (!outEof) {
                if (StallProbe.aborted) { Log.w("SDBENCH", "AudioBeats:总兜底中止,放弃节拍分析"); return null }
                if (guard.stalled()) { Log.w("SDBENCH", "AudioBeats 解码停滞,放弃节拍分析"); return null }
                if (!inEof) {
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val sz = ex.readSampleData(buf, 0)
                        // A negative read size means the extractor is exhausted, so an empty
                        // buffer carrying BUFFER_FLAG_END_OF_STREAM is queued once.
                        if (sz < 0) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inEof = true; guard.onDrain()
                        } else {
                            codec.queueInputBuffer(ii, 0, sz, ex.sampleTime, 0)
                            ex.advance(); guard.onInputFed()
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                // The decoder announces its real output format here before the first data buffer,
                // so sr and ch can be corrected before any samples are averaged.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val newFmt = codec.outputFormat
                    val decSr = newFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val decCh = newFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    val mismatch = decSr != demuxSr || decCh != demuxCh
                    val side = if (!mismatch) ""
                        else if (FeatureFlags.beatsDecoderFormat) "  ←两者不一致(SBR),以解码器为准"
                        else "  ←两者不一致(SBR),开关关:仍按解封装"
                    Log.i("SDBENCH", "节拍分析:解封装报 ${demuxSr}Hz/${demuxCh}ch," +
                        "解码器实际输出 ${decSr}Hz/${decCh}ch$side")
                    // 开关打开时，分析 sr/声道以解码器实际输出为准（如 HE-AAC SBR 与解封装所报不一致）
                    if (FeatureFlags.beatsDecoderFormat && decSr > 0 && decCh > 0) {
                        // Only positive decoder values are accepted, which keeps the channel
                        // divisor and the frame rate from becoming zero.
                        sr = decSr; ch = decCh
                    }
                }
                if (oi >= 0) {
                    guard.onOutput()
                    // Output is read as little-endian signed 16-bit samples, interleaved by
                    // channel.
                    val obuf = codec.getOutputBuffer(oi)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val total = info.size / 2                    // shorts
                    // Example: 4096 bytes from a stereo decoder give 2048 shorts and 1024 mono
                    // frames.
                    val frames = total / maxOf(ch, 1)
                    // Grows to at least double the current size so repeated small outputs do not
                    // trigger a copy on every buffer.
                    if (n + frames > pcm.size) pcm = pcm.copyOf(maxOf(pcm.size * 2, n + frames))
                    var s = 0
                    while (s < total) {
                        var acc = 0f
                        // Scales each 16-bit sample into roughly [-1, 1) and averages across
                        // channels, so stereo becomes one mono sample per frame.
                        for (c in 0 until ch) acc += obuf.get(s + c) / 32768f
                        pcm[n++] = acc / ch
                        s += ch
                    }
                    codec.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outEof = true
                    // Progress is the fraction of the sample cap decoded so far; coerceAtLeast(1)
                    // prevents a division by zero.
                    PipelineProgress.report(Phase.BEAT, (n.toFloat() / (sr * capSec).coerceAtLeast(1)).coerceIn(0f, 1f))
                    // Stops once more than sr * capSec mono samples are collected, so analysis
                    // covers only the first capSec seconds.
                    if (n > sr * capSec) outEof = true               // 截到封顶
                }
            }
            // A stream that produced no samples is reported as a failure.
            if (n == 0) null
            else {
                // 片长超过取样上限:之后的部分没有拍点
                if (durSec > capSec) Log.w("SDBENCH",
                    "节拍取样封顶: 片长${durSec}s 只取前${capSec}s(超长片保护),之后无拍点")
                // Trims the grown buffer down to the n samples actually written.
                Triple(pcm.copyOf(n), sr, capSec)
            }
        } catch (e: Throwable) {
            // Throwable is caught so that codec errors of any kind become an empty result rather
            // than a crash.
            Log.e("SDBENCH", "音频解码失败", e); null
        } finally {
            // Each release is wrapped on its own so a failing stop still lets release and the
            // extractor cleanup run.
            try { codec?.stop() } catch (_: Throwable) {}
            try { codec?.release() } catch (_: Throwable) {}
            try { ex?.release() } catch (_: Throwable) {}
        }
    }

    // ---------- Mel + log 谱 + onset 包络（逐帧增量、不存完整功率谱，省内存）----------

    private var melFb: Array<FloatArray>? = null   // 按 sr 缓存滤波器组，sr 不变时复用
    /**
     * -1 never equals a real sample rate, so the first call always builds a filter bank.
     */
    private var melFbSr = -1
    /**
     * Builds N_MELS triangular filters over the 1025 FFT bins, spaced evenly on the mel scale from
     * 0 Hz to sr / 2.
     */
    private fun melBank(sr: Int): Array<FloatArray> {
        if (melFbSr == sr) melFb?.let { return it }
        fun hz2mel(f: Float) = 2595f * log10(1f + f / 700f)
        fun mel2hz(m: Float) = 700f * (10f.pow(m / 2595f) - 1f)
        val nFreq = N_FFT / 2 + 1
        val mLo = hz2mel(0f); val mHi = hz2mel(sr / 2f)
        // mel 制下等距取 N_MELS+2 个点 → pts
        val pts = FloatArray(N_MELS + 2) { mel2hz(mLo + (mHi - mLo) * it / (N_MELS + 1)) }
        // Maps each edge frequency to an FFT bin with floor(hz * 2049 / sr), clamped to 0..1024.
        val bin = IntArray(N_MELS + 2) { floor(pts[it] * (N_FFT + 1) / sr.toFloat()).toInt().coerceIn(0, nFreq - 1) }
        return Array(N_MELS) { m ->
            val w = FloatArray(nFreq)
            val l = bin[m]; val c = bin[m + 1]; val r = bin[m + 2]
            // Rising edge of the triangle from bin l up to c; when two edges share a bin the guard
            // leaves that side empty, without dividing by zero.
            for (k in l until c) if (c > l) w[k] = (k - l).toFloat() / (c - l)
            for (k in c until r) if (r > c) w[k] = (r - k).toFloat() / (r - c)
            w
        }.also { melFb = it; melFbSr = sr }
    }

    /** 逐帧 STFT+mel，增量算 onset 强度，返回帧级 oenv。 */
    private fun onsetStrength(samples: FloatArray, sr: Int): FloatArray {
        // Hann window computed with N_FFT - 1 in the denominator, so both end samples are zero.
        val win = FloatArray(N_FFT) { 0.5f - cos(2.0 * PI * it / (N_FFT - 1)).toFloat() * 0.5f }   // 对称 hann 窗
        val nSamples = samples.size
        // Example: 10 s at 44100 Hz is 441000 samples, so (441000 - 2048) / 512 + 1 = 858 frames;
        // the last frame ends inside the buffer.
        val nFrames = (nSamples - N_FFT) / HOP + 1
        if (nFrames < 2) return FloatArray(0)
        val melFb = melBank(sr)
        val nFreq = N_FFT / 2 + 1
        val re = FloatArray(N_FFT); val im = FloatArray(N_FFT)
        val prevDb = FloatArray(N_MELS)
        val oenv = FloatArray(nFrames)
        val power = FloatArray(nFreq)
        for (f in 0 until nFrames) {
            val base = f * HOP
            // Refills the shared re and im arrays for every frame, since fft overwrites them in
            // place.
            for (i in 0 until N_FFT) { re[i] = samples[base + i] * win[i]; im[i] = 0f }
            fft(re, im)
            // Only bins 0..N_FFT/2 are kept; for real input the upper half mirrors them.
            for (k in 0 until nFreq) power[k] = re[k] * re[k] + im[k] * im[k]
            // mel + log10 + onset 差分（只在正向上升处累加：max(0, S - prevS)）
            var acc = 0f
            for (m in 0 until N_MELS) {
                var v = 0f; val fb = melFb[m]
                for (k in 0 until nFreq) v += fb[k] * power[k]
                // Floors mel power at 1e-10 before log10 so silent bands give -100 dB instead of
                // negative infinity.
                val db = 10f * log10(maxOf(v, 1e-10f))
                val diff = db - prevDb[m]
                if (diff > 0f) acc += diff
                prevDb[m] = db
            }
            // Frame 0 is compared against the zero-initialised prevDb, so its value is discarded
            // and set to 0.
            oenv[f] = if (f == 0) 0f else acc / N_MELS
        }
        return oenv
    }

    // ---------- 节奏：自相关估计 BPM → DP 节拍追踪 ----------

    /** 节奏估计：
     *  onset 自相关 → 乘以 startBpm 为中心的对数高斯先验（宽 stdBpm 个八度）→ midx = argmax；
     *  结果慢于 90 BPM 时，若半滞后处自相关不弱于一半则改用倍速。 */
    private fun estimateTempo(oenv: FloatArray, sr: Int, startBpm: Float = 120f, stdBpm: Float = 1f): Float {
        // Frames per second of the onset envelope; every lag and BPM conversion below goes through
        // it.
        val fps = sr.toFloat() / HOP
        val n = oenv.size
        // 去均值
        val mean = oenv.average().toFloat()
        val x = FloatArray(n) { oenv[it] - mean }
        fun bpmToLag(bpm: Float) = 60f * fps / bpm
        // At 44100 Hz minLag is 21 frames (about 240 BPM) and maxLag is 129 frames (about 40 BPM),
        // the latter clipped to n - 1 for short envelopes.
        val minLag = bpmToLag(240f).toInt().coerceAtLeast(1)   // 240 BPM
        val maxLag = bpmToLag(40f).toInt().coerceAtMost(n - 1) // 40 BPM
        // 只在 [minLag, maxLag] 搜索窗内算自相关，乘先验权重后取最大
        var midx = 1
        // When the envelope is too short for any lag in range, midx stays 1.
        if (minLag <= maxLag) {
            var wBest = -1e30f
            for (lag in minLag..maxLag) {
                var ac = 0f
                for (t in lag until n) ac += x[t] * x[t - lag]
                val bpm = bpmToLag(lag.toFloat())
                // Log-normal weight in octaves: 120 BPM gets 1.0, while 60 or 240 BPM one octave
                // away gets exp(-0.5) ≈ 0.61.
                val ref = exp(-0.5f * (ln(bpm / startBpm) / ln(2f) / stdBpm).pow(2))
                val w = ac * ref
                if (w > wBest) { wBest = w; midx = lag }
            }
        }
        // Example: the best lag of 43 frames at 44100 Hz gives 60 * 86.13 / 43 ≈ 120.2 BPM.
        var tempo = 60f * fps / midx
        // Each pass halves the lag, doubling the tempo, as long as the half lag is still in range
        // and its autocorrelation is at least half of the current lag's.
        while (tempo < 90f) {
            val half = (midx / 2).coerceAtLeast(1)
            if (half < minLag) break
            var acHalf = 0f
            for (t in half until n) acHalf += x[t] * x[t - half]
            var acFull = 0f
            for (t in midx until n) acFull += x[t] * x[t - midx]
            // Written as a negation so a NaN comparison also ends the loop.
            if (!(acHalf >= acFull * 0.5f)) break
            midx = half
            tempo = 60f * fps / midx
        }
        return tempo
    }

    /** onset 包络标准化 → DP 节拍追踪 → 拍点时戳（秒）。 */
    private fun beatTrackDp(oenv: FloatArray, sr: Int, bpm: Float, tightness: Float = 100f): FloatArray {
        val fps = sr.toFloat() / HOP
        // Beat period in frames, at least 2; at 120 BPM and 44100 Hz it is 43.
        val beatLen = (60f * fps / bpm).roundToInt().coerceAtLeast(2)
        val n = oenv.size
        // z-score 标准化
        val mean = oenv.average().toFloat()
        var sd = 0f
        for (v in oenv) sd += (v - mean) * (v - mean)
        // A flat envelope would give sd near 0, so 1 is used to avoid dividing by zero.
        sd = sqrt(sd / n); if (sd < 1e-6f) sd = 1f
        val local = FloatArray(n) { (oenv[it] - mean) / sd }
        val cscore = FloatArray(n)
        val backlink = IntArray(n) { -1 }
        // 高斯惩罚 -tightness*(log(-offset/beatLen))^2，offset∈[-2*beatLen, -beatLen/2]
        val kLo = -2 * beatLen; val kHi = -beatLen / 2
        // Penalty is zero at an offset of exactly one beat and falls off on a log scale; with
        // beatLen 43 the range is -86..-21 and the penalty at -86 is about -48.
        val penalty = FloatArray(kHi - kLo + 1) { k ->
            val off = kLo + k
            val lv = ln((-off).toFloat() / beatLen)
            -tightness * (lv * lv)
        }
        // cscore[t] is local[t] plus the best cscore of an earlier frame one half to two beats
        // back, after the penalty; backlink records which frame that was.
        for (t in 0 until n) {
            var best = -1e30f; var bj = -1
            for (off in kLo..kHi) {
                val prev = t + off
                if (prev < 0) continue
                val sc = cscore[prev] + penalty[off - kLo]
                if (sc > best) { best = sc; bj = prev }
            }
            // Frames with no valid predecessor start a new chain and keep backlink -1.
            if (bj >= 0) { cscore[t] = local[t] + best; backlink[t] = bj } else cscore[t] = local[t]
        }
        // 起点 = 最后一个拍长窗口内 cscore 最大处
        val window = beatLen.coerceAtMost(n)
        // Limits the search for the last beat to the final beatLen frames, or to the whole
        // envelope if it is shorter.
        var startT = n - window
        var tail = -1e30f
        for (i in (n - window) until n) if (cscore[i] > tail) { tail = cscore[i]; startT = i }
        var t = startT
        val path = ArrayList<Int>()
        // Walks backlinks from the chosen end frame until -1, then reverses to get ascending frame
        // order.
        while (t >= 0) { path.add(t); t = backlink[t] }
        path.reverse()
        // Converts frame indices to seconds: frame 86 at 86.13 fps is about 1.0 s.
        return FloatArray(path.size) { path[it].toFloat() / fps }
    }

    /** 原地 radix-2 FFT（N 必须是 2 的幂）。 */
    private fun fft(re: FloatArray, im: FloatArray) {
        // Works only on power-of-two sizes; here it always receives N_FFT = 2048.
        val n = re.size
        var j = 0
        // Bit-reversal permutation, so the butterflies below can combine adjacent blocks in place.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        // Butterfly stages with block size 2, 4, …, n, each merging two half-size transforms.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wCos = cos(ang).toFloat(); val wSin = sin(ang).toFloat()
            val half = len / 2
            var i = 0
            while (i < n) {
                var cr = 1f; var ci = 0f
                for (k in 0 until half) {
                    val u = i + k; val v = u + half
                    val tr = re[v] * cr - im[v] * ci
                    val ti = re[v] * ci + im[v] * cr
                    re[v] = re[u] - tr; im[v] = im[u] - ti
                    re[u] += tr; im[u] += ti
                    // Advances the twiddle factor by complex multiplication instead of calling cos
                    // and sin for each k.
                    val nc = cr * wCos - ci * wSin; ci = cr * wSin + ci * wCos; cr = nc
                }
                i += len
            }
            len = len shl 1
        }
    }
}
