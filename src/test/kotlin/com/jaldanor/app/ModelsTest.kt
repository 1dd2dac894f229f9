/*
 * Runs Detector, PoseEstimator, ReidFeature and FaceDetector on frames drawn with Robolectric's
 * native graphics, so each model reads real pixels. Each test initialises the model it uses, draws
 * figures at known x positions and checks the output against the drawn shapes. Boxes and head
 * centres come back normalised to the 640x352 frame, while PoseEstimator takes and returns pixel
 * coordinates.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

// Detection, pose, ReID and face models (stand-ins from stubs/make_models.py) on drawn frames of figures.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModelsTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Dark 640x352 frame; per figure (centre x, colour): head r=14 at the top, body below; 50x180 px. */
    private fun frame(vararg figs: Pair<Int, Int>): Bitmap {
        // Each figure spans y 90 (the circle's top, 104 − 14) to 270 (the legs' bottom) and x ±
        // 25. For x = 150 the expected box is 125..175 px, which is 0.195..0.273 of the width.
        val bmp = Bitmap.createBitmap(640, 352, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(Color.rgb(16, 16, 16)) }
        for ((x, col) in figs) {
            val p = Paint().apply { color = col }
            c.drawCircle(x.toFloat(), 104f, 14f, p)
            c.drawRect(x - 25f, 120f, x + 25f, 200f, p)
            c.drawRect(x - 20f, 200f, x - 5f, 270f, p); c.drawRect(x + 5f, 200f, x + 20f, 270f, p)
        }
        return bmp
    }

    /**
     * The tolerance is in normalised units: 0.02 is about 13 px across and 7 px down.
     */
    private fun near(want: Float, got: Float) = assertEquals(want, got, 0.02f)

    @Test fun detectorBoxesEachFigureAndAuditsTheDimOne() {
        Detector.init(ctx)
        var audit: DetectionAudit? = null
        // The callback hands over the DetectionAudit. Sorting by centre x lets the boxes pair with
        // the expected positions 150 and 480.
        val boxes = Detector.detect(frame(150 to Color.WHITE, 320 to Color.rgb(96, 96, 96), 480 to Color.RED), 0.5f) { audit = it }
            .sortedBy { it.cx }
        assertEquals(2, boxes.size)
        for ((b, x) in boxes.zip(listOf(150, 480))) {
            near((x - 25) / 640f, b.x1); near((x + 25) / 640f, b.x2); near(90 / 352f, b.y1); near(270 / 352f, b.y2)
        }
        // the grey figure scores below 0.5 but within 0.2 of it: rejected, kept for the audit
        val a = audit!!
        assertEquals(2, a.acceptedCount)
        assertEquals(1, a.nearThresholdRejectedCount)
        near(320 / 640f, a.nearThresholdRejected[0].cx)
        assertTrue(a.nearThresholdRejected[0].score in 0.3f..0.5f)
    }

    @Test fun poseKeypointsLieInTheBoxHeadOnTop() {
        PoseEstimator.init(ctx)
        // The pixel box 275..325 × 90..270 is exactly the figure drawn at x = 300.
        val k = PoseEstimator.keypointsAt(frame(300 to Color.WHITE), 275f, 90f, 325f, 270f)!!
        assertEquals(17, k.xs.size)
        for (i in 0 until 17) {
            assertTrue("kp $i", k.xs[i] in 275f..325f && k.ys[i] in 90f..270f && k.scores[i] > 0.3f)
        }
        assertTrue(k.ys[0] < k.ys[5] && k.ys[5] < k.ys[11] && k.ys[11] < k.ys[15])
        val head = PoseEstimator.headAt(frame(300 to Color.WHITE), 275f, 90f, 325f, 270f)!!
        near(300 / 640f, head.cx)
        // 120/352 ≈ 0.341 is where the body starts, so the head centre must lie above it.
        assertTrue(head.cy < 120 / 352f)
    }

    @Test fun reidTellsColoursApart() {
        ReidFeature.init(ctx); Detector.init(ctx)
        val bmp = frame(100 to Color.WHITE, 300 to Color.RED, 500 to Color.WHITE)
        val px = IntArray(640 * 352).also { bmp.getPixels(it, 0, 640, 0, 0, 640, 352) }
        // embed takes the raw ARGB pixels with the frame's width and height plus the boxes sorted
        // left to right, and must yield one nullable embedding per box.
        val e = ReidFeature.embed(px, 640, 352, Detector.detect(bmp).sortedBy { it.cx })
        assertEquals(3, e.size)
        assertTrue(ReidFeature.sim(e[0]!!, e[2]!!) > ReidFeature.sim(e[0]!!, e[1]!!) + 0.5f)
    }

    @Test fun faceDetectorFindsEachHead() {
        FaceDetector.init(ctx)
        val faces = FaceDetector.detect(frame(150 to Color.WHITE, 460 to Color.RED), 0.7f).sortedBy { it.x1 }
        assertEquals(2, faces.size)
        for ((f, x) in faces.zip(listOf(150, 460))) {
            // Face centres are turned back into pixels and must lie within 4 px of the figure's x
            // and 6 px of the head's y = 104. The width must fit the 28 px head diameter within
            // 20..36 px.
            assertTrue(abs((f.x1 + f.x2) / 2 * 640 - x) < 4 && abs((f.y1 + f.y2) / 2 * 352 - 104) < 6)
            assertTrue((f.x2 - f.x1) * 640 in 20f..36f)
        }
    }
}
