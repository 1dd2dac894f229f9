/*
 * Runs an ONNX Runtime person detector on Android bitmaps. init loads the model asset once into a
 * shared session and environment, and detect needs both of them. detect times each call and hands
 * off to detectInner. detectInner turns the bitmap into a 1x3x384x384 tensor, runs the session and
 * keeps the queries whose person probability reaches the threshold, converted to corner boxes.
 * benchmark calls detect repeatedly and reports the median latency.
 */
package com.jaldanor.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.FloatBuffer
import kotlin.math.exp

// RF-DETR-Nano（INT8）端上检测：
//  - 输入 384x384、ImageNet 归一化 mean[.485,.456,.406] std[.229,.224,.225]、NCHW float32
//  - 输出 boxes (cxcywh) + logits（未过 sigmoid）
//  - 取人类类别(=1) 的 sigmoid 置信度 >= 阈值，cx±w/2,cy±h/2 转 xyxy
object Detector {
    private const val RES = 384
    private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val STD = floatArrayOf(0.229f, 0.224f, 0.225f)
    private const val PERSON = 1

    @Volatile private var session: OrtSession? = null
    @Volatile private var env: OrtEnvironment? = null

    // 控制 XNNPACK 执行提供方开关，需在 init 之前设置。
    @Volatile var useXnnpack: Boolean = false

    fun init(ctx: Context) {
        // This unlocked check skips the lock once a session exists, and the second check inside
        // the lock stops two racing callers from each building a session.
        if (session != null) return
        synchronized(this) {
            if (session != null) return
            // 模型作为 asset 打包进 APK。
            val bytes = ctx.assets.open("rfdetr_nano_int8.onnx").use { it.readBytes() }
            val e = OrtEnvironment.getEnvironment()
            val so = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(4)
                if (useXnnpack) {
                    // XNNPACK 加载失败时保持 CPU 执行。
                    try {
                        addXnnpack(mapOf("intra_op_num_threads" to "4"))
                        Log.i("SDBENCH", "Detector: XNNPACK EP 已启用")
                    } catch (e: Throwable) {
                        Log.w("SDBENCH", "Detector: XNNPACK 加载失败,回退 CPU: $e")
                    }
                }
            }
            // detectInner returns an empty list until both session and env are non-null.
            session = e.createSession(bytes, so)
            env = e
        }
    }

    // 对 Bitmap 做缩放 + ImageNet 归一化，填成 NCHW float。
    private fun preprocess(src: Bitmap): FloatBuffer {
        // Other sizes are stretched to 384x384 without keeping the aspect ratio.
        val bmp = if (src.width == RES && src.height == RES) {
            src
        } else {
            Bitmap.createScaledBitmap(src, RES, RES, true)
        }
        val pixels = IntArray(RES * RES)
        bmp.getPixels(pixels, 0, RES, 0, 0, RES, RES)
        val plane = RES * RES
        val data = FloatBuffer.allocate(3 * plane)
        val arr = data.array()
        // Each ARGB pixel is split into three consecutive channel planes: red at [0, plane), green
        // at [plane, 2*plane) and blue after that. For example, a red byte of 255 gives (1.0 -
        // 0.485) / 0.229 ≈ 2.249.
        for (i in 0 until plane) {
            val p = pixels[i]
            val r = ((p shr 16) and 0xff) / 255f
            val g = ((p shr 8) and 0xff) / 255f
            val b = (p and 0xff) / 255f
            arr[i] = (r - MEAN[0]) / STD[0]
            arr[plane + i] = (g - MEAN[1]) / STD[1]
            arr[2 * plane + i] = (b - MEAN[2]) / STD[2]
        }
        return data
    }

    /**
     * This maps a raw logit to a probability, so a logit of 0 gives 0.5, which passes the default
     * threshold.
     */
    private fun sigmoid(x: Float): Float = 1f / (exp(-x) + 1f)

    // detect 的滑动平均耗时（毫秒）。
    @Volatile var avgDetectMs: Double = 0.0
        private set

    // 检测入口 + 指数滑动平均耗时（α=.3）。
    // onAudit 非空时把本帧的审计结果交给调用方。
    fun detect(src: Bitmap, threshold: Float = 0.5f, onAudit: ((DetectionAudit) -> Unit)? = null): List<Box> {
        val t0 = System.nanoTime()
        try {
            return detectInner(src, threshold, onAudit)
        } finally {
            // This runs in finally, so calls that throw still update the average. The first sample
            // seeds it. After that, with an average of 10 ms and a new sample of 20 ms, the result
            // is 0.7*10 + 0.3*20 = 13 ms.
            val ms = (System.nanoTime() - t0) / 1e6
            avgDetectMs = if (avgDetectMs <= 0.0) ms else 0.7 * avgDetectMs + 0.3 * ms
        }
    }

    private fun detectInner(src: Bitmap, threshold: Float, onAudit: ((DetectionAudit) -> Unit)?): List<Box> {
        // 审计：额外收集分数落在 [max(threshold - 0.2, 0), threshold) 内、未过阈值的候选。
        val weakLow = (threshold - 0.2f).coerceAtLeast(0f)
        val nearDetail = if (onAudit != null) ArrayList<Box>() else null
        // Before init, this returns empty without invoking onAudit.
        val s = session ?: return emptyList()
        val e = env ?: return emptyList()
        val input = OnnxTensor.createTensor(e, preprocess(src), longArrayOf(1, 3, RES.toLong(), RES.toLong()))
        input.use {
            s.run(mapOf("input" to it)).use { result ->
                val boxes = result[0].value as Array<Array<FloatArray>>
                val logits = result[1].value as Array<Array<FloatArray>>
                val n = boxes[0].size
                val out = ArrayList<Box>()
                for (i in 0 until n) {
                    val prob = sigmoid(logits[0][i][PERSON])
                    // A probability exactly equal to the threshold is accepted.
                    if (prob < threshold) {
                        if (nearDetail != null && prob >= weakLow) {
                            val b = boxes[0][i]
                            val halfW = b[2] / 2f
                            val halfH = b[3] / 2f
                            // Centre boxes become corners, so cx=0.5 and w=0.2 give x1=0.4 and
                            // x2=0.6.
                            nearDetail.add(Box(b[0] - halfW, b[1] - halfH, b[0] + halfW, b[1] + halfH, prob))
                        }
                        continue
                    }
                    val b = boxes[0][i]
                    val halfW = b[2] / 2f
                    val halfH = b[3] / 2f
                    out.add(Box(b[0] - halfW, b[1] - halfH, b[0] + halfW, b[1] + halfH, prob))
                }
                if (onAudit != null) {
                    // nearDetail is non-null whenever onAudit is.
                    val top = nearDetail.orEmpty().sortedByDescending { it.score }
                    onAudit(
                        DetectionAudit(
                            queryCount = n,
                            threshold = threshold,
                            acceptedCount = out.size,
                            nearThresholdRejectedCount = top.size,
                            nearThresholdRejected = top,
                        )
                    )
                }
                return out
            }
        }
    }

    // 跑分：warmup 3 次 + runs 次取中位（毫秒）。
    fun benchmark(src: Bitmap, runs: Int = 20): Double {
        // Warmup and timed runs use the default threshold, and they also feed avgDetectMs.
        repeat(3) { detect(src) }
        val times = DoubleArray(runs) {
            val t = System.nanoTime()
            detect(src)
            (System.nanoTime() - t) / 1e6
        }
        times.sort()
        // After sorting, this picks the middle sample. With the default 20 runs that is index 10,
        // the upper of the two middle values.
        return times[runs / 2]
    }
}
