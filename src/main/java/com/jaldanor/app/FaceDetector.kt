/*
 * Detects faces in a bitmap with an ONNX model held in one shared session. init must run first,
 * and until it has, detect returns an empty list. detect times each call into avgDetectMs, and
 * detectInner packs the pixels into planar BGR floats, runs the session, turns each stride's cls,
 * obj and bbox grids into boxes, and passes them all through nms.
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
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * YuNet 人脸检测(ONNX Runtime)。
 *
 * 每个 stride s 读取 cls_s / obj_s / bbox_s,格子 i 按行优先排列:
 *     score = sqrt(cls * obj)
 *     xc = (col + bbox[0]) * s
 *     yc = (row + bbox[1]) * s
 *     w  = exp(bbox[2]) * s
 *     h  = exp(bbox[3]) * s
 *   再按 score 阈值 + NMS。结果坐标按输入宽高归一化到 0..1。
 */
object FaceDetector {

    /**
     * Corners are fractions of the input size and are not clamped, so boxes near an edge can fall
     * below 0 or above 1.
     */
    data class Face(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val score: Float)

    /**
     * A lower-scored box whose IoU with a kept box is at least this value is dropped.
     */
    private const val NMS_IOU = 0.3f
    private val STRIDES = intArrayOf(8, 16, 32)

    // 检测耗时的指数滑动平均(毫秒)
    @Volatile var avgDetectMs: Double = 0.0
        private set

    /**
     * detectInner returns an empty list while either of these is null, and init sets session
     * before env.
     */
    @Volatile private var env: OrtEnvironment? = null
    @Volatile private var session: OrtSession? = null

    /**
     * The second check inside the lock means two racing callers create only one session; if
     * loading throws, session stays null and a later call tries again.
     */
    fun init(ctx: Context) {
        if (session != null) return
        synchronized(this) {
            if (session != null) return
            val modelBytes = ctx.assets.open("yunet_face.onnx").use { it.readBytes() }
            val e = OrtEnvironment.getEnvironment()
            val opt = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
            }
            session = e.createSession(modelBytes, opt)
            env = e
        }
    }

    /** bitmap → NCHW float 数组(BGR 顺序)。 */
    private fun preprocess(src: Bitmap): FloatBuffer {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)
        // Three planes of w*h values in a heap buffer; writes go through array(), so the buffer's
        // position stays 0.
        val floats = FloatBuffer.allocate(3 * w * h)
        // 通道分离,BGR 顺序
        val plane = FloatArray(w * h)
        // Channels are raw 0..255 values; for example, pixel 0xFF336699 gives B=153, G=102, R=51.
        for (i in 0 until w * h) plane[i] = (pixels[i] and 0xFF).toFloat()            // B
        for (i in 0 until w * h) floats.array()[i] = plane[i]
        for (i in 0 until w * h) floats.array()[w * h + i] = ((pixels[i] shr 8) and 0xFF).toFloat()  // G
        for (i in 0 until w * h) floats.array()[2 * w * h + i] = ((pixels[i] shr 16) and 0xFF).toFloat() // R
        return floats
    }

    /** 跑 detector,返回归一化坐标的人脸,并更新平均耗时。 */
    fun detect(src: Bitmap, scoreThreshold: Float): List<Face> {
        val t0 = System.nanoTime()
        // The finally block records the time even when detectInner returns early or throws.
        try { return detectInner(src, scoreThreshold) }
        finally {
            val ms = (System.nanoTime() - t0) / 1e6
            // The first sample seeds the average; for example, 20 ms followed by 30 ms gives
            // 20*0.7+30*0.3 = 23 ms.
            avgDetectMs = if (avgDetectMs <= 0.0) ms else avgDetectMs * 0.7 + ms * 0.3
        }
    }

    private fun detectInner(src: Bitmap, scoreThreshold: Float): List<Face> {
        val sess = session ?: return emptyList()
        val e = env ?: return emptyList()
        // For example, 320x256 passes the check below, while 320x240 is rejected because 240 is
        // not a multiple of 32.
        val W = src.width
        val H = src.height
        // 模型要求宽高为 32 的整数倍(最大 stride 为 32)
        if (W % 32 != 0 || H % 32 != 0) {
            Log.w("SDBENCH", "FaceDetector: 输入宽高必须是 32 的倍数,got ${W}x$H")
            return emptyList()
        }
        val floats = preprocess(src)
        val shape = longArrayOf(1, 3, H.toLong(), W.toLong())
        OnnxTensor.createTensor(e, floats, shape).use { input ->
            sess.run(mapOf("input" to input)).use { result ->
                // 所有输出 tensor 按 name 索引
                val tensors = HashMap<String, Array<Array<FloatArray>>>()
                for ((name, value) in result) {
                    @Suppress("UNCHECKED_CAST")
                    tensors[name] = value.value as Array<Array<FloatArray>>
                }
                val faces = mutableListOf<Face>()
                for (s in STRIDES) {
                    // If any stride's output is missing, the whole call returns empty and drops
                    // faces already decoded.
                    val cls = tensors["cls_$s"] ?: return emptyList()
                    val obj = tensors["obj_$s"] ?: return emptyList()
                    val bbox = tensors["bbox_$s"] ?: return emptyList()
                    // 取 batch 0;格子行优先(row, col)
                    val nCells = cls[0].size
                    // For example, with W=320 and s=8, cols is 40, so cell 85 is row 2, col 5, and
                    // xc=(5+bx[0])*8.
                    val cols = W / s
                    for (i in 0 until nCells) {
                        // Clamping keeps the sqrt argument in 0..1, so the score never becomes NaN
                        // from a negative product.
                        val c = clamp01(cls[0][i][0])
                        val o = clamp01(obj[0][i][0])
                        val score = sqrt(c * o)
                        if (score < scoreThreshold) continue
                        val row = i / cols
                        val col = i % cols
                        val bx = bbox[0][i]
                        val xc = (col + bx[0]) * s
                        val yc = (row + bx[1]) * s
                        // Size is exp of a log-scale value times the stride; bx[2]=0 at stride 8
                        // gives 8 pixels.
                        val bw = exp(bx[2].toDouble()).toFloat() * s
                        val bh = exp(bbox[0][i][3].toDouble()).toFloat() * s
                        val x1 = xc - bw / 2
                        val y1 = yc - bh / 2
                        val x2 = xc + bw / 2
                        val y2 = yc + bh / 2
                        faces.add(Face(
                            x1 = x1 / W,
                            y1 = y1 / H,
                            x2 = x2 / W,
                            y2 = y2 / H,
                            score = score,
                        ))
                    }
                }
                // Boxes from all strides are suppressed together.
                return nms(faces)
            }
        }
    }

    private fun clamp01(v: Float) = min(1f, max(0f, v))

    /** 简单 IoU NMS:按 score 降序,与已保留框 IoU ≥ NMS_IOU 的丢弃。 */
    private fun nms(faces: List<Face>): List<Face> {
        // The sort is stable, so equal scores keep decode order, with stride 8 first.
        val sorted = faces.sortedByDescending { it.score }
        val keep = mutableListOf<Face>()
        sorted@ for (f in sorted) {
            for (k in keep) {
                // A candidate that overlaps any kept box is skipped at once through the labelled
                // loop.
                if (iou(f, k) >= NMS_IOU) continue@sorted
            }
            keep.add(f)
        }
        return keep
    }

    private fun iou(a: Face, b: Face): Float {
        val ix1 = max(a.x1, b.x1); val iy1 = max(a.y1, b.y1)
        val ix2 = min(a.x2, b.x2); val iy2 = min(a.y2, b.y2)
        // Boxes that only touch or do not overlap give 0.
        if (ix2 <= ix1 || iy2 <= iy1) return 0f
        val inter = (ix2 - ix1) * (iy2 - iy1)
        // Union is both areas minus the overlap; two 10x10 boxes shifted 5 in x give 50/150 ≈
        // 0.33, enough to suppress one.
        val ua = (a.x2 - a.x1) * (a.y2 - a.y1) + (b.x2 - b.x1) * (b.y2 - b.y1) - inter
        return if (ua <= 0f) 0f else inter / ua
    }
}
