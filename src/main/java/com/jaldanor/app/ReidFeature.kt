/*
 * Turns person boxes in one video frame into ReID feature vectors with an ONNX model that is
 * loaded once from assets. `embed` crops each normalized box from a packed RGB pixel array. It
 * bilinearly resamples the crop to 128×256 and applies ImageNet mean/std per channel into a single
 * NCHW float batch. It then runs one inference and maps the output rows back to the boxes' order.
 * `init` must succeed before `embed`; until then `embed` returns only nulls. Shared counters track
 * how many boxes have been embedded and the average time per box.
 */
package com.jaldanor.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer

/**
 * OSNet-x1.0 ReID 嵌入。
 * 输入 256×128,ImageNet 归一化;输出 512 维特征。
 */
object ReidFeature {
    const val DIM = 512
    private const val IN_W = 128
    private const val IN_H = 256
    private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val STD = floatArrayOf(0.229f, 0.224f, 0.225f)

    /**
     * Set together with `env` under the object lock in `init`; a non-null session is what `ready`
     * and `embed` test.
     */
    @Volatile private var session: OrtSession? = null
    @Volatile private var env: OrtEnvironment? = null

    // 累计已推理的框数与每框平均推理耗时(毫秒)
    @Volatile var reidCalls: Int = 0
    @Volatile var avgReidMs: Double = 0.0

    fun init(ctx: Context) {
        // Unlocked fast path; the second check inside `synchronized` stops two threads from both
        // loading the model.
        if (session != null) return
        synchronized(this) {
            if (session == null) {
                val bytes = ctx.assets.open("osnet_x1_0.onnx").use { it.readBytes() }
                android.util.Log.i("SDBENCH",
                    "REID_MODEL osnet_x1_0 ${bytes.size / 1024}KB")
                val e = OrtEnvironment.getEnvironment()
                val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
                session = e.createSession(bytes, opts)
                env = e
            }
        }
    }

    fun ready(): Boolean = session != null

    /** 给若干人框(归一化)提 ReID 嵌入,与 boxes 同序;框不可用的返回 null。 */
    fun embed(pixels: IntArray, w: Int, h: Int, boxes: List<Box>): Array<FloatArray?> {
        // Without a loaded model every box gets null, but the array still matches `boxes` in size.
        val s = session ?: return Array(boxes.size) { null }
        val e = env ?: return Array(boxes.size) { null }
        val results = arrayOfNulls<FloatArray>(boxes.size)
        if (boxes.isEmpty()) return results

        // 组批:裁框→256×128→归一化,NCHW。跳过过小的框。
        val validIdx = ArrayList<Int>(boxes.size)
        for (i in boxes.indices) {
            val b = boxes[i]
            // Box corners are fractions of the frame; clamping keeps x2 ≥ x1+1. For example, with
            // w=100, x1=0.5 and x2=0.51 the crop spans 50..51, a width of 1, so the box is
            // skipped.
            val x1 = (b.x1 * w).toInt().coerceIn(0, w - 1)
            val y1 = (b.y1 * h).toInt().coerceIn(0, h - 1)
            val x2 = (b.x2 * w).toInt().coerceIn(x1 + 1, w)
            val y2 = (b.y2 * h).toInt().coerceIn(y1 + 1, h)
            if (x2 - x1 >= 2 && y2 - y1 >= 2) validIdx.add(i)
        }
        if (validIdx.isEmpty()) return results

        val batch = validIdx.size
        val floats = FloatBuffer.allocate(batch * 3 * IN_H * IN_W)
        for ((pi, idx) in validIdx.withIndex()) {
            val b = boxes[idx]
            // Repeats the same clamping as the validity pass, so each accepted box yields the same
            // crop here.
            val x1 = (b.x1 * w).toInt().coerceIn(0, w - 1)
            val y1 = (b.y1 * h).toInt().coerceIn(0, h - 1)
            val x2 = (b.x2 * w).toInt().coerceIn(x1 + 1, w)
            val y2 = (b.y2 * h).toInt().coerceIn(y1 + 1, h)
            val bw = x2 - x1
            val bh = y2 - y1
            val base = pi * 3 * IN_H * IN_W
            for (c in 0..2) {
                for (oy in 0 until IN_H) {
                    // Maps the output pixel centre back into the crop. For example, with bh=512,
                    // oy=0 gives fy=0.5, so rows 0 and 1 are blended 50/50.
                    val fy = (oy + 0.5f) * bh / IN_H - 0.5f
                    val iy0 = kotlin.math.floor(fy).toInt()
                    val wy = fy - iy0
                    // Clamping to the crop edge makes border samples repeat the edge pixel instead
                    // of reading outside the box.
                    val sy0 = (y1 + iy0).coerceIn(y1, y2 - 1)
                    val sy1 = (y1 + iy0 + 1).coerceIn(y1, y2 - 1)
                    for (ox in 0 until IN_W) {
                        val fx = (ox + 0.5f) * bw / IN_W - 0.5f
                        val ix0 = kotlin.math.floor(fx).toInt()
                        val wx = fx - ix0
                        val sx0 = (x1 + ix0).coerceIn(x1, x2 - 1)
                        val sx1 = (x1 + ix0 + 1).coerceIn(x1, x2 - 1)
                        val p00 = chan(pixels[sy0 * w + sx0], c)
                        val p01 = chan(pixels[sy0 * w + sx1], c)
                        val p10 = chan(pixels[sy1 * w + sx0], c)
                        val p11 = chan(pixels[sy1 * w + sx1], c)
                        val v = (p00 * (1 - wx) + p01 * wx) * (1 - wy) +
                            (p10 * (1 - wx) + p11 * wx) * wy
                        // Writes use absolute indices in channel-major order, so the batch layout
                        // is [box][channel][row][column].
                        floats.put(base + c * IN_H * IN_W + oy * IN_W + ox, (v / 255f - MEAN[c]) / STD[c])
                    }
                }
            }
        }
        floats.rewind()
        val t0 = System.nanoTime()
        // Shape is [batch, 3, 256, 128] under input name "images". Each output row pi belongs to
        // the box validIdx[pi]; skipped boxes stay null.
        OnnxTensor.createTensor(e, floats, longArrayOf(batch.toLong(), 3, IN_H.toLong(), IN_W.toLong())).use { inp ->
            s.run(mapOf("images" to inp)).use { out ->
                @Suppress("UNCHECKED_CAST")
                val arr = out[0].value as Array<FloatArray>
                for ((pi, idx) in validIdx.withIndex()) results[idx] = arr[pi]
            }
        }
        // Measures only tensor creation and inference, not cropping and resampling.
        val ms = (System.nanoTime() - t0) / 1e6
        synchronized(this) {
            // Divides total time by total boxes, giving an average per box. For example, avg 10
            // over 4 boxes plus a 2-box batch taking 8 ms gives (40+8)/6 = 8.0.
            avgReidMs = (avgReidMs * reidCalls + ms) / (reidCalls + batch)
            reidCalls += batch
        }
        return results
    }

    /** 两个嵌入的点积(按 a 的长度)。 */
    fun sim(a: FloatArray, b: FloatArray): Float {
        // Loops over `a` only, so `b` must be at least as long.
        var s = 0f
        for (i in a.indices) s += a[i] * b[i]
        return s
    }

    /**
     * Channel 0 takes bits 16–23, 1 takes bits 8–15 and 2 takes bits 0–7, matching the R, G, B
     * order of MEAN and STD.
     */
    private fun chan(p: Int, c: Int): Float = when (c) {
        0 -> ((p shr 16) and 0xFF).toFloat()
        1 -> ((p shr 8) and 0xFF).toFloat()
        else -> (p and 0xFF).toFloat()
    }
}
