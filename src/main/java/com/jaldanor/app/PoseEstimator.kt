package com.jaldanor.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.nio.FloatBuffer

/**
 * RTMPose-t (SimCC) wrapper, FP16 ONNX model from the app assets.
 *
 * For each person the detector found we take the box, pad it to RTMPose's
 * 3:4 input aspect, warp to 192x256, run top-1 decode: per keypoint, argmax
 * of the simcc_x / simcc_y distributions -> (x, y) in input space -> map back
 * to the original frame.
 * Synchronous.
 */
object PoseEstimator {

    data class Head(val cx: Float, val cy: Float, val conf: Float) // cx, cy normalized 0-1

    /**
     * Keypoints in frame pixel coords.
     */
    class Keypoints(
        val xs: FloatArray,     // frame x
        val ys: FloatArray,     // frame y
        val scores: FloatArray, // per-joint mean(simcc_x, simcc_y) peak
    )

    // both set together in init()
    @Volatile private var session: OrtSession? = null
    @Volatile private var env: OrtEnvironment? = null

    private const val IN_W = 192
    private const val IN_H = 256
    private const val PADDING = 1.25f
    private const val KPT_VALID = 0.3f  // score above which a keypoint counts as visible

    // MMPose preprocessing constants (ImageNet mean/std, RGB channel order).
    private val MEAN = floatArrayOf(123.675f, 116.28f, 103.53f)
    private val STD = floatArrayOf(58.395f, 57.12f, 57.375f)

    /** EMA of wall time (ms) per pose call. */
    @Volatile var avgPoseMs = 0.0
        private set

    fun init(ctx: Context) {
        // Fast path without the lock. Only the first caller reads the asset and builds the
        // session.
        if (session != null) return
        synchronized(this) {
            if (session != null) return
            val bytes = ctx.assets.open("rtmpose_t_fp16.onnx").use { it.readBytes() }
            val e = OrtEnvironment.getEnvironment()
            session = e.createSession(bytes, OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
            })
            // env is published after session. A call racing init can see session without env and
            // returns null, as it does before init.
            env = e
        }
    }

    /**
     * head = point for the tracker: mean position of the confident ones among
     * the first five keypoints (all five when none is confident), normalized
     * to 0-1; conf is the mean score of those five.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(OrtException::class)
    fun headAt(src: Bitmap, bx1: Float, by1: Float, bx2: Float, by2: Float): Head? {
        val s = session ?: return null
        val e = env ?: return null
        val t0 = System.nanoTime()
        try {
        val bw = bx2 - bx1
        val bh = by2 - by1
        val cx = (bx1 + bx2) / 2f
        val cy = (by1 + by2) / 2f
        // classic bbox fix: pad to the 3:4 input aspect.
        var w = bw * PADDING
        var h = bh * PADDING
        val target = IN_W.toFloat() / IN_H
        // Widen one side so w:h is exactly 192:256. For example, a 100x300 box pads to 125x375,
        // then w becomes 375 * 0.75 = 281.25.
        if (w > h * target) h = w / target else w = h * target

        // affine crop via canvas (bilinear); crop coords -> input coords:
        // input = (crop - center + w/2) * (192/w, 256/h).
        val crop = Bitmap.createBitmap(IN_W, IN_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(crop)
        val m = Matrix().apply {
            setScale(IN_W / w, IN_H / h)
            // preTranslate runs before the scale, so frame point (cx - w/2, cy - h/2) lands at
            // crop (0, 0). Swapping the order would scale the offset too.
            preTranslate(-(cx - w / 2f), -(cy - h / 2f))
        }
        canvas.drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))

        // normalize per channel into CHW float tensor
        val px = IntArray(IN_W * IN_H)
        crop.getPixels(px, 0, IN_W, 0, 0, IN_W, IN_H)
        // The pixels are already copied into px, so the bitmap can be freed before inference.
        crop.recycle()
        val buf = FloatBuffer.allocate(3 * IN_H * IN_W)
        val arr = buf.array()
        val plane = IN_W * IN_H
        for (i in px.indices) {
            val p = px[i]
            // Channel 0 takes red (bits 16-23 of the packed ARGB int) and channel 2 takes blue
            // (the lowest byte), matching the RGB constants. Alpha is dropped.
            arr[i] = (((p shr 16) and 0xFF) - MEAN[0]) / STD[0]
            arr[plane + i] = (((p shr 8) and 0xFF) - MEAN[1]) / STD[1]
            arr[2 * plane + i] = ((p and 0xFF) - MEAN[2]) / STD[2]
        }
        // Shape is NCHW 1x3x256x192, matching the plane layout filled above.
        val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, IN_H.toLong(), IN_W.toLong()))
        input.use { t ->
            s.run(mapOf("input" to t)).use { out ->
                var sx: Array<Array<FloatArray>>? = null
                var sy: Array<Array<FloatArray>>? = null
                for ((name, v) in out) {
                    if (name == "simcc_x") sx = v.value as Array<Array<FloatArray>>
                    else if (name == "simcc_y") sy = v.value as Array<Array<FloatArray>>
                }
                // Returning here closes the outputs and the input tensor through use.
                if (sx == null) return null
                if (sy == null) return null
                // top-1 per row; bins are at half-pixel resolution.
                val xrow = sx[0]
                val yrow = sy[0]
                var sumX = 0f; var sumY = 0f
                var okX = 0f; var okY = 0f
                var sumConf = 0f
                var ok = 0
                // Reads rows 0-4 only, so the model must output at least five keypoint rows.
                for (i in 0 until 5) {
                    val vx = xrow[i]; var bix = 0; var bvx = Float.NEGATIVE_INFINITY
                    for (j in vx.indices) if (vx[j] > bvx) { bvx = vx[j]; bix = j }
                    val vy = yrow[i]; var biy = 0; var bvy = Float.NEGATIVE_INFINITY
                    for (j in vy.indices) if (vy[j] > bvy) { bvy = vy[j]; biy = j }
                    // Mean of the two raw peak values. This is what KPT_VALID is compared against.
                    val score = (bvx + bvy) * 0.5f
                    // Bin j is input pixel j / 2, so bin 100 means x = 50.
                    val ixp = bix / 2f; val iyp = biy / 2f
                    // input px -> crop px -> frame px
                    val fx = (ixp / IN_W) * w + cx - w / 2f
                    val fy = (iyp / IN_H) * h + cy - h / 2f
                    sumConf += score
                    sumX += fx
                    sumY += fy
                    if (score > KPT_VALID) {
                        okX += fx
                        okY += fy
                        ok++
                    }
                }
                // Falls back to all five points, so there is never a division by zero.
                val hx = if (ok > 0) okX / ok else sumX / 5f
                val hy = if (ok > 0) okY / ok else sumY / 5f
                // Padding can reach past the frame edge, so hx and hy may fall outside 0-1.
                return Head(hx / src.width, hy / src.height, sumConf / 5f)
            }
        }
        } finally {
            val dt = (System.nanoTime() - t0) / 1e6
            // The finally block also runs on early null returns and thrown OrtExceptions, so those
            // calls count too. The first sample seeds the average. After that, an average of 20 ms
            // and a 30 ms call give 23 ms.
            avgPoseMs = if (avgPoseMs <= 0.0) dt else avgPoseMs * 0.7 + dt * 0.3
        }
    }

    /**
     * Same crop, normalization and decode as headAt, but returns every keypoint in frame pixels
     * with its score and no visibility filtering. Returns null before init or when either output
     * is missing.
     */
    @Suppress("UNCHECKED_CAST")
    fun keypointsAt(src: Bitmap, bx1: Float, by1: Float, bx2: Float, by2: Float): Keypoints? {
        val s = session ?: return null
        val e = env ?: return null
        val t0 = System.nanoTime()
        try {
        val bw = bx2 - bx1
        val bh = by2 - by1
        val cx = (bx1 + bx2) / 2f
        val cy = (by1 + by2) / 2f
        // classic bbox fix: pad to the 3:4 input aspect.
        var w = bw * PADDING
        var h = bh * PADDING
        val target = IN_W.toFloat() / IN_H
        if (w > h * target) h = w / target else w = h * target

        // affine crop via canvas (bilinear); crop coords -> input coords:
        // input = (crop - center + w/2) * (192/w, 256/h).
        val crop = Bitmap.createBitmap(IN_W, IN_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(crop)
        val m = Matrix().apply {
            setScale(IN_W / w, IN_H / h)
            preTranslate(-(cx - w / 2f), -(cy - h / 2f))
        }
        canvas.drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))

        // normalize per channel into CHW float tensor
        val px = IntArray(IN_W * IN_H)
        crop.getPixels(px, 0, IN_W, 0, 0, IN_W, IN_H)
        crop.recycle()
        val buf = FloatBuffer.allocate(3 * IN_H * IN_W)
        val arr = buf.array()
        val plane = IN_W * IN_H
        for (i in px.indices) {
            val p = px[i]
            arr[i] = (((p shr 16) and 0xFF) - MEAN[0]) / STD[0]
            arr[plane + i] = (((p shr 8) and 0xFF) - MEAN[1]) / STD[1]
            arr[2 * plane + i] = ((p and 0xFF) - MEAN[2]) / STD[2]
        }
        val input = OnnxTensor.createTensor(e, buf, longArrayOf(1, 3, IN_H.toLong(), IN_W.toLong()))
        input.use { t ->
            s.run(mapOf("input" to t)).use { out ->
                var sx: Array<Array<FloatArray>>? = null
                var sy: Array<Array<FloatArray>>? = null
                for ((name, v) in out) {
                    if (name == "simcc_x") sx = v.value as Array<Array<FloatArray>>
                    else if (name == "simcc_y") sy = v.value as Array<Array<FloatArray>>
                }
                if (sx == null) return null
                if (sy == null) return null
                // top-1 per row; bins are at half-pixel resolution.
                val xrow = sx[0]
                val yrow = sy[0]
                // Keeps at most 17 keypoints, fewer if the model has fewer rows. yrow must have at
                // least as many rows as xrow.
                val n = minOf(17, xrow.size)
                val kxs = FloatArray(n)
                val kys = FloatArray(n)
                val scores = FloatArray(n)
                for (i in 0 until n) {
                    val vx = xrow[i]; var bix = 0; var bvx = Float.NEGATIVE_INFINITY
                    for (j in vx.indices) if (vx[j] > bvx) { bvx = vx[j]; bix = j }
                    val vy = yrow[i]; var biy = 0; var bvy = Float.NEGATIVE_INFINITY
                    for (j in vy.indices) if (vy[j] > bvy) { bvy = vy[j]; biy = j }
                    val ixp = bix / 2f; val iyp = biy / 2f
                    // input px -> crop px -> frame px
                    kxs[i] = (ixp / IN_W) * w + cx - w / 2f
                    kys[i] = (iyp / IN_H) * h + cy - h / 2f
                    scores[i] = (bvx + bvy) * 0.5f
                }
                return Keypoints(kxs, kys, scores)
            }
        }
        } finally {
            val dt = (System.nanoTime() - t0) / 1e6
            avgPoseMs = if (avgPoseMs <= 0.0) dt else avgPoseMs * 0.7 + dt * 0.3
        }
    }
}
