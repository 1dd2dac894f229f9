/*
 * When enabled, record writes one run's tracker inputs as a binary file in the app's external
 * "debug" directory through TrackerInputCodec, then appends a summary line to an index text file
 * and logs the same line. Each call takes the next value of seq to name its file. Each snapshot
 * carries a fingerprint map that is built once and then cached: a hash of a fixed AppearanceHist
 * computation, MD5s of three model assets, and a threshold string. Because enabled() returns
 * false, record exits before any IO, and any throwable during recording is logged and swallowed.
 */
package com.jaldanor.app

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Dancer 跟踪器【输入】录制编排器(零行为变化,仅镜像数据)。
 *
 * 关闭方式:[enabled] 返回 false → [record] 直接返回,零 IO。
 */
object TrackerInputRecorder {

    private const val TAG = "SDBENCH"
    // 录制开关:返回 false 时 [record] 直接返回,零 IO。
    fun enabled(): Boolean = false
    /**
     * Starts at 0 in each process, so a new process overwrites earlier tracker_input_NN.bin files.
     */
    @Volatile private var seq = 0
    /**
     * Error and "MISSING" entries are cached too, so a failed asset is not retried within the
     * process.
     */
    @Volatile private var fpCache: Map<String, String>? = null

    /**
     * 录制一次 run 的跟踪器输入到 debug 目录,并在索引文件追加一行摘要。
     *
     * [frameAudits] / [skelEntries] / [deadVetoRows] 可为 null。录制失败只记日志,不向外抛出。
     */
    fun record(
        ctx: Context,
        runIndex: Int,
        reuseFromRun: Int,
        times: List<Long>,
        dets: List<List<Det>>,
        seed: Box,
        pickTimeMs: Long,
        frameAudits: List<FrameDetectionAudit>?,
        skelEntries: Map<Long, SkeletonGuide.Entry>?,
        deadVetoRows: Map<Long, List<FloatArray>>?,
    ) {
        if (!enabled()) return
        val startAt = System.currentTimeMillis()
        try {
        // Null when external storage is unavailable; the call then returns quietly without using a
        // sequence number.
        val dir = ctx.getExternalFilesDir("debug") ?: return
        // Padded to two digits: n=3 gives tracker_input_03.bin, while n=100 gives
        // tracker_input_100.bin.
        val n = seq++
        val out = File(dir, "tracker_input_%02d.bin".format(n))
        val flags = TrackerInputCodec.currentFlags()
        val fp = fingerprint(ctx)
        val input = TrackerInputCodec.RunInput(
            n, runIndex, reuseFromRun, seed, pickTimeMs, times, dets,
            frameAudits, skelEntries, deadVetoRows, flags, fp,
        )
        out.outputStream().use { TrackerInputCodec.write(it, input) }
        // The first call also pays for hashing the model assets inside fingerprint.
        val ms = System.currentTimeMillis() - startAt
        // Locale.US keeps "." as the decimal separator in seedCx; out.length() is read after the
        // stream is closed, so it counts every written byte.
        val info = "REC seq=%d run=%d reuse=%d frames=%d dets=%d bytes=%d ms=%d seedCx=%.3f pickT=%d".format(
            Locale.US,
            n, runIndex, reuseFromRun, times.size, input.detCount(), out.length(), ms, seed.cx, pickTimeMs
        )
        File(dir, "tracker_input_index.txt").appendText(info + "\n")
        Log.i(TAG, "TRACKER_INPUT_$info")
        } catch (e: Throwable) {
            Log.w(TAG, "TRACKER_INPUT 录制失败(已忽略,不影响生成): $e")
        }
    }

    /** hist 算子指纹 + 模型权重 MD5 + 关键阈值。 */
    private fun fingerprint(ctx: Context): Map<String, String> {
        fpCache?.let { return it }
        // LinkedHashMap keeps the insertion order of the entries.
        val fp = LinkedHashMap<String, String>()
        // hist 行为合成哈希
        fp["appearance"] = runCatching { appearanceBehaviorHash() }.getOrElse { "ERR:$it" }
        fp["model.rfdetr_nano_int8.onnx"] = runCatching { md5OfAsset(ctx, "rfdetr_nano_int8.onnx") }.getOrElse { "MISSING" }
        fp["model.osnet_x1_0.onnx"]  = runCatching { md5OfAsset(ctx, "osnet_x1_0.onnx") }.getOrElse { "MISSING" }
        fp["model.rtmpose_t_fp16.onnx"]= runCatching { md5OfAsset(ctx, "rtmpose_t_fp16.onnx") }.getOrElse { "MISSING" }
        fp["detector.personThreshold"] = "0.50"
        fpCache = fp
        return fp
    }

    /** 固定合成像素上 AppearanceHist 全链(整体/分部直方图 + correl) → MD5。 */
    private fun appearanceBehaviorHash(): String {
        // Deterministic 64x128 ARGB image; for example, pixel i=65 (x=1, y=1) gets r=10, g=11,
        // b=14, and in the lower half (y=64, x=0) g becomes 255-64=191.
        val W = 64; val H = 128
        val px = IntArray(W * H) { i ->
            val x = i % W; val y = i / W
            val r = (x * 7 + y * 3) and 0xFF
            val g = if (y < H / 2) (x * 11) and 0xFF else (255 - ((y * 5) and 0xFF))
            val b = (y * 13 + x) and 0xFF
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        val boxA = Box(0.10f, 0.05f, 0.60f, 0.95f, 0.9f)
        val boxB = Box(0.35f, 0.10f, 0.90f, 0.90f, 0.8f)
        val whole = AppearanceHist.compute(px, W, H, boxA)
        val wholeB = AppearanceHist.compute(px, W, H, boxB)
        val parts = AppearanceHist.computeParts(px, W, H, boxA)
        val sb = StringBuilder()
        // -1 marks a null result.
        sb.append("histDim=").append(whole?.size ?: -1)
        sb.append(" partN=").append(parts.size).append(" partDim=").append(parts.firstOrNull { it != null }?.size ?: -1)
        if (whole != null && wholeB != null) {
            // Floats are written as raw bit patterns, so a change in even the last bit alters the
            // hash.
            sb.append(" correl=").append(AppearanceHist.correl(whole, wholeB).bits())
            sb.append(" minHalf=").append(AppearanceHist.correlMinHalf(whole, wholeB).bits())
            sb.append(" sumA=").append(whole.sum().bits())
            sb.append(" sumB=").append(wholeB.sum().bits())
        }
        for ((i, p) in parts.withIndex()) sb.append(" p$i=").append(p?.sum()?.bits() ?: "null")
        // The part names are appended after the hash, so renaming parts changes the fingerprint
        // even when the numbers match.
        return md5OfBytes(sb.toString().toByteArray(Charsets.US_ASCII)) + "/" +
            AppearanceHist.PART_NAMES.joinToString("+")
    }

    /**
     * Hex of the IEEE bits, e.g. 1.0f gives "3f800000".
     */
    private fun Float.bits(): String = Integer.toHexString(this.toBits())

    private fun md5OfAsset(ctx: Context, name: String): String {
        val md = MessageDigest.getInstance("MD5")
        ctx.assets.open(name).use { input ->
            val buf = ByteArray(65536)
            var n: Int
            // Reads 64 KiB chunks until read returns -1 at end of stream.
            while (input.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Two lowercase hex digits per byte, so the 16-byte digest becomes 32 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun md5OfBytes(b: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
}
