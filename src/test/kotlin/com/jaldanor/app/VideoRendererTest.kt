/*
 * Checks the render side against a synthetic linear track: RenderPlanner's vertical and landscape
 * plans, the vertical centre stabiliser, face stickers and bystander masks, HDR detection, encoder
 * sizes per tier, the style preview still and a full vertical render. Most checks compare plan
 * arrays frame by frame with RenderPlanner.interp at i × 1000 / fps milliseconds. A MediaCodec
 * shadow adds an input surface and an end-of-stream input, so the encoder path can finish under
 * Robolectric. Tests change FeatureFlags.faceMaskSubjectGuard and CustomStyle.active, and the
 * @After method resets both so test order does not matter.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoRendererTest.SurfaceEncoderShadow::class])
class VideoRendererTest {
    /** The device encoder's input surface and its last frame at end of stream, which the stock shadow lacks. */
    @Implements(MediaCodec::class)
    class SurfaceEncoderShadow : ShadowMediaCodec() {
        /**
         * The codec this shadow stands behind, needed to drive its own input buffers.
         */
        @RealObject lateinit var codec: MediaCodec
        @Implementation protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
        /**
         * Writes 16 zero bytes into a dequeued input buffer and queues it with
         * BUFFER_FLAG_END_OF_STREAM, giving the shadow codec an end-of-stream input to pass on.
         */
        @Implementation protected fun signalEndOfInputStream() {
            val i = codec.dequeueInputBuffer(0)
            codec.getInputBuffer(i)!!.put(ByteArray(16))
            codec.queueInputBuffer(i, 0, 16, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
    }

    /**
     * Source aspect ratio passed to the vertical planner as a 16:9 landscape source.
     */
    private val wide = 16f / 9f

    /** cx moves 0.2 → 0.8 over [ms], anchors every 250 ms; box 0.1 wide, 0.5 high, centred at y 0.55. */
    private fun moving(ms: Long = 4000, from: Float = 0.2f, to: Float = 0.8f) = (0..ms step 250).map {
        // For example, moving() at 2000 ms gives cx = 0.2 + 0.6 × 2000 / 4000 = 0.5.
        Anchor(it, from + (to - from) * it / ms, 0.55f, 0.1f, 0.5f, emptyList())
    }

    /**
     * 120 frames at 30 fps is 4 s, matching moving()'s default length; output is 1080x1920.
     */
    private fun vertical(track: List<Anchor>, style: StyleConfig, faces: FaceMaskPlanner.Faces? = null) =
        RenderPlanner.vertical(track, null, 120, 30, wide, style, FloatArray(0), faces, 1080, 1920)

    @After fun restore() { FeatureFlags.faceMaskSubjectGuard = true; CustomStyle.active = StyleConfig() }

    @Test fun verticalCropFollowsTrackInsideFrameAndSubjectSizeWidensIt() {
        val track = moving()
        val p = vertical(track, StyleConfig())
        // Each crop must lie inside the unit frame with 1e-4 slack.
        for (i in 0 until p.size) {
            assertTrue("x inside at $i", p.cx[i] - p.cw[i] / 2 >= -1e-4f && p.cx[i] + p.cw[i] / 2 <= 1.0001f)
            assertTrue("y inside at $i", p.cy[i] - p.ch[i] / 2 >= -1e-4f && p.cy[i] + p.ch[i] / 2 <= 1.0001f)
            val subj = RenderPlanner.interp(track, i * 1000L / 30)[0]
            // The follow check applies only when the subject is at least half a crop width from
            // either edge; nearer the edge the crop is held inside the frame and cannot centre on
            // the subject.
            if (subj in p.cw[i] / 2..1 - p.cw[i] / 2) assertEquals("follows at $i", subj, p.cx[i], 0.03f)
        }
        // The subject moves 0.6 in cx, and the crop must pan more than 0.4 of it.
        assertTrue(p.cx.last() - p.cx.first() > 0.4f)
        // 人物「小」: the crop grows by the size factor 1.4
        val small = vertical(track, StyleConfig().with(StyleTool.SUBJECT_SIZE, 0))
        // Frame 60 is 2 s, mid-track.
        assertEquals(1.4f, small.ch[60] / p.ch[60], 0.05f)
    }

    @Test fun overlappingJerkEventsKeepTheFirstFullySmoothed() {
        // centre steps at frames 15 and 30; at 30 fps the later event's 8-frame ramp begins at frame 17
        val cy = FloatArray(60) { if (it in 15 until 30) 0.4f else 0.5f }
        val ch = FloatArray(60) { 0.5f }
        // ev(a, r) builds a RENDER event whose frame fields run from a to r, with inner bounds a +
        // 2 and r − 2.
        val ev = { a: Int, r: Int -> VerticalActionZoomPlanner.Event(a, r, a, a, a + 2, r - 2, r, 1f, 0f, VerticalActionZoomPlanner.Decision.RENDER) }
        val first = VerticalActionCenterStabilizer.stabilize(cy, ch, listOf(ev(10, 20)), 30)
        val both = VerticalActionCenterStabilizer.stabilize(cy, ch, listOf(ev(10, 20), ev(25, 35)), 30)
        // Frames 10..20 must match the first event's own output to within 1e-6, so adding the
        // second event leaves them unchanged.
        for (i in 10..20) assertEquals("frame $i", first[i], both[i], 1e-6f)
        // At frame 17 the output still differs from the raw 0.5 by more than 0.005, so smoothing
        // is in effect there.
        assertTrue(abs(both[17] - cy[17]) > 0.005f)
    }

    @Test fun onlyTenBitProfilesOfHevcAndAv1CountAsHdrForTheEstimate() {
        val fmt = { mime: String, profile: Int -> MediaFormat.createVideoFormat(mime, 1920, 1080).apply { setInteger("profile", profile) } }
        // Expected results by position: only the hevc and av01 formats count as HDR.
        assertEquals(listOf(false, false, true, true), listOf(fmt("video/avc", 0x2), fmt("video/x-vnd.on2.vp9", 0x2),
            fmt("video/hevc", 0x2), fmt("video/av01", 0x1000)).map { ProgressBudgetStore.isHdrSource(it) })
    }

    @Test fun faceCoverStickerSitsOnSubjectsHead() {
        val track = moving()
        // detected faces just under the box top, where the head is
        val faces = FaceMaskPlanner.Faces(track.map { floatArrayOf(it.tMs.toFloat(), it.cx, 0.36f, 0.02f, 0.03f) }, emptyList(), 250)
        val p = vertical(track, StyleConfig().with(StyleTool.FACE_COVER, 1), faces)
        val sticker = p.sticker!!
        for (i in 0 until p.size) {
            val b = RenderPlanner.interp(track, i * 1000L / 30)
            val s = sticker[i]!!
            // Sticker x within half a box width (0.05) of the subject's cx.
            assertEquals("x at $i", b[0], s[0], b[2] / 2)
            // Sticker y within the box's top quarter, 0.30..0.425 for this track.
            assertTrue("y at $i: ${s[1]}", s[1] in (b[1] - b[3] / 2)..(b[1] - b[3] / 4))
            assertTrue(s[2] > 0.01f && s[3] > 0.01f)
        }
    }

    @Test fun bystanderMasksCoverOtherFacesButNeverTheSubjects() {
        // A stationary subject at 0.5 with anchors at 0, 250 and 500 ms.
        val track = moving(500, 0.5f, 0.5f)
        val face = { cx: Float, cy: Float -> FaceDetector.Face(cx - 0.02f, cy - 0.03f, cx + 0.02f, cy + 0.03f, 0.9f) }
        // subject's face, a face by the subject's side, two bystanders (one walking)
        val samples = listOf(0L, 250L, 500L).map { t ->
            t to listOf(face(0.5f, 0.33f), face(0.56f, 0.45f), face(0.2f, 0.3f), face(0.85f + t / 10000f, 0.35f))
        }
        val guarded = FaceMaskPlanner.split(samples, track)
        // One subject face per sample time, each at cx 0.5.
        assertEquals(3, guarded.subject.size)
        assertTrue(guarded.subject.all { abs(it[1] - 0.5f) < 1e-4f })
        val masks = FaceMaskPlanner.masksAt(guarded, 125)
        // At 125 ms the walker is halfway between 0.85 and 0.875, giving 0.8625; truncating to
        // four decimals absorbs float error. The face at 0.56 gets no mask while the guard is on.
        assertEquals(listOf(0.2f, 0.8625f), masks.map { it[0] }.sorted().map { (it * 10000).toInt() / 10000f })
        FeatureFlags.faceMaskSubjectGuard = false
        val unguarded = FaceMaskPlanner.masksAt(FaceMaskPlanner.split(samples, track), 125)
        // With the guard off the mask count rises from two to three, and still none lies within
        // 0.01 of the subject's 0.5.
        assertEquals(3, unguarded.size)
        assertTrue(unguarded.none { abs(it[0] - 0.5f) < 0.01f })
    }

    @Test fun landscapeSpotlightCentredOnSubjectInEachStyle() {
        val track = moving()
        val p = RenderPlanner.landscape(track, null, 120, 30, StyleConfig())
        // Frames 10..109 leave out both ends of the 120-frame plan.
        for (i in 10 until 110) {
            val b = RenderPlanner.interp(track, i * 1000L / 30)
            val s = p.spots[i].single()
            assertEquals(b[0], s[0], 0.01f); assertEquals(b[1], s[1], 0.01f)
            assertTrue(s[2] > b[2] / 2 && s[3] > b[3] / 2)
        }
        // With a default StyleConfig, blur and brightness come straight from FeatureFlags.
        assertEquals(FeatureFlags.landBlurLevel, p.blur); assertEquals(FeatureFlags.landBrightFg, p.bright)
        val styled = RenderPlanner.landscape(track, null, 120, 30,
            StyleConfig().with(StyleTool.SPOT, 1).with(StyleTool.BG_BLUR, 2).with(StyleTool.FG_BRIGHT, 1))
        // SPOT level 1 switches to band mode, where the spot's height entry is 0.
        assertTrue(styled.band && styled.spots[60].single()[3] == 0f)
        // BG_BLUR level 2 maps to blur 3 and FG_BRIGHT level 1 to brightness 1.15.
        assertEquals(3f, styled.blur); assertEquals(1.15f, styled.bright)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun styleStillCropsWhereTheRenderPlanDoes() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // A one-byte file so the uri points at an existing file; the shadows supply the real media
        // data.
        val uri = Uri.fromFile(File(ctx.cacheDir, "still.mp4").apply { writeBytes(ByteArray(1)) })
        val fmt = MediaFormat.createVideoFormat("video/avc", 640, 360).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 10); setLong(MediaFormat.KEY_DURATION, 2_000_000L)
        }
        // A 640x360, 10 fps, 2 s AVC track with 10000 bytes of sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), fmt, ByteArray(10 * 1000))
        // each source pixel carries its place: red = x, green = y
        val src = IntArray(640 * 360) { Color.rgb(it % 640 * 255 / 639, it / 640 * 255 / 359, 0) }
        // The frame at 1.5 s, given in microseconds to match previewFrame's 1500 ms request.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(ctx, uri), 1_500_000L, Bitmap.createBitmap(src, 640, 360, Bitmap.Config.ARGB_8888))
        val track = moving(2000, 0.3f, 0.7f)
        val style = StyleConfig().with(StyleTool.SUBJECT_SIZE, 0).with(StyleTool.MOTION, 0).with(StyleTool.NEIGHBOR_MASK, 0)
        val still = VideoRenderer.previewFrame(ctx, uri, VideoRenderer.Mode.VERTICAL, track, 1500, style)!!
        // The still has the 9:16 portrait shape of the vertical output.
        assertEquals(9f / 16, still.width.toFloat() / still.height, 0.01f)
        // its edges show the source where the render's crop for frame 15 (1.5 s at 10 fps) lies
        val p = RenderPlanner.vertical(track, null, 20, 10, wide, style, FloatArray(0), null, still.width, still.height)
        val mid = still.height / 2
        // Red encodes source x, so the still's left-edge pixel shows the crop's left bound; pixel
        // x 639 has red 255, which maps to 1.0.
        assertEquals(p.cx[15] - p.cw[15] / 2, Color.red(still.getPixel(0, mid)) / 255f, 0.01f)
        assertEquals(p.cx[15] + p.cw[15] / 2, Color.red(still.getPixel(still.width - 1, mid)) / 255f, 0.01f)
        assertEquals(p.cy[15] - p.ch[15] / 2, Color.green(still.getPixel(still.width / 2, 0)) / 255f, 0.01f)
        // Releases the preview's resources so later tests start fresh.
        VideoRenderer.closePreview()
    }

    @Test fun tiersGiveEncoderSizes() {
        val v = VideoRenderer.Mode.VERTICAL; val l = VideoRenderer.Mode.LANDSCAPE
        // Each tier yields a vertical size from a 4K source and a landscape size from a 1080p
        // source, with scale 1 and no encoder cap.
        val sizes = VideoRenderer.Tier.entries.map {
            VideoRenderer.encoderSize(v, it, 3840, 2160, 1f, 0, 0) to VideoRenderer.encoderSize(l, it, 1920, 1080, 1f, 0, 0)
        }
        assertEquals(listOf((1080 to 1920) to (1920 to 1080), (720 to 1280) to (1280 to 720), (540 to 960) to (960 to 540)), sizes)
        // portraitAdaptiveRes: a half-height crop of 1080p gives no more than the low tier's pixels
        assertEquals(540 to 960, VideoRenderer.encoderSize(v, VideoRenderer.Tier.HIGH, 1920, 1080, 0.5f, 0, 0))
        // an encoder capped at 1280x720 gets the high tier shrunk evenly
        assertEquals(720 to 1280, VideoRenderer.encoderSize(v, VideoRenderer.Tier.HIGH, 3840, 2160, 1f, 1280, 720))
    }

    @Test fun renderVerticalOnFedClipFollowsTrack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val uri = Uri.fromFile(File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1)) })
        feedRenderClip(ctx, uri)
        // With this flag set, renderVertical writes one "f=" row per output frame to debugVertLog,
        // and the test parses those rows.
        VideoRenderer.debugPlanEnabled = true
        val out = File(ctx.cacheDir, "out_vertical.mp4")
        val track = moving(2000, 0.3f, 0.7f)
        assertTrue(VideoRenderer.renderVertical(ctx, uri, track, out))
        assertTrue(out.length() > 0)
        val rows = VideoRenderer.debugVertLog.lines().filter { it.startsWith("f=") }
        // 20 rows, one per output frame, read as 100 ms apart in the next check.
        assertEquals(20, rows.size)
        val cx = rows.map { Regex(" cx=([0-9.]+)").find(it)!!.groupValues[1].toFloat() }
        // Each logged crop centre must stay within 0.03 of the track's interpolated cx at i × 100
        // ms.
        rows.forEachIndexed { i, r -> assertEquals(r, RenderPlanner.interp(track, i * 100L)[0], cx[i], 0.03f) }
        // The subject moves 0.4 in cx, and the rendered crop must pan more than 0.3 of it.
        assertTrue(cx.last() - cx.first() > 0.3f)
    }
}
