/*
 * Builds a synthetic crossing clip in Robolectric's MediaMetadataRetriever shadow and checks that
 * VideoProcessor.buildTrack and buildTracks keep the seeded figure once the two have passed each
 * other, and checks timetable's rule for adding the pick time. The init block registers the
 * metadata and one bitmap per 50 ms, stores detect_class_ms in the sd_track preferences and turns
 * on VideoProcessor's debug log before any test runs. Every test therefore reads the same clip,
 * and its failure messages print the shared debug log.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.abs

// A 4 s 320x176 clip: a red and a darker green figure walk across each other, the green one in front (red hidden
// at 2.1 s, one merged box at 1.8 s); frames every 50 ms are fed to the MediaMetadataRetriever shadow, and the
// device's detect class makes the cadence 300 ms.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoProcessorTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val uri = Uri.fromFile(File(ctx.cacheDir, "crossing.mp4"))
    /**
     * Normalised centre in pixels over 320: red goes from 60 to 260 px (0.1875 → 0.8125) and green
     * the reverse, so both sit at 160 px (0.5) at 2000 ms.
     */
    private val red = { t: Long -> (60f + 200f * t / 4000) / 320 }
    private val green = { t: Long -> (260f - 200f * t / 4000) / 320 }
    /**
     * Seed box 24 px wide from y 45 to 135 px, which spans the drawn head circle (52 − 7 = 45)
     * down to the body's foot at 135.
     */
    private fun seedAt(cx: Float) = Box(cx - 12 / 320f, 45 / 176f, cx + 12 / 320f, 135 / 176f, 1f)

    init {
        val ds = DataSource.toDataSource(ctx, uri)
        // Metadata is keyed on the data source for uri, so a retriever opened on that uri reports
        // 320x176 and 4000 ms.
        for ((k, v) in listOf(METADATA_KEY_VIDEO_WIDTH to "320", METADATA_KEY_VIDEO_HEIGHT to "176", METADATA_KEY_DURATION to "4000"))
            ShadowMediaMetadataRetriever.addMetadata(ds, k, v)
        // 81 frames, one every 50 ms from 0 to 4000 inclusive.
        for (t in 0L..4000L step 50) {
            val bmp = Bitmap.createBitmap(320, 176, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp).apply { drawColor(Color.rgb(16, 16, 16)) }
            for ((cx, col) in listOf(red(t) to Color.RED, green(t) to Color.rgb(40, 150, 40))) {
                // The centres differ by |200 − 0.1t| px, which is under 15 only for t between 1850
                // and 2150, so red is left out at 1900, 2000 and 2100 ms.
                if (col == Color.RED && abs(red(t) - green(t)) * 320 < 15) continue  // behind the green one
                val x = cx * 320; val p = Paint().apply { color = col }
                c.drawCircle(x, 52f, 7f, p); c.drawRect(x - 12, 60f, x + 12, 135f, p)
            }
            // The shadow takes the frame time in microseconds, hence t × 1000.
            ShadowMediaMetadataRetriever.addScaledFrame(ds, t * 1000, 320, 176, bmp)
        }
        // commit() writes synchronously, so the value is in place before buildTrack reads it.
        ctx.getSharedPreferences("sd_track", 0).edit().putLong("detect_class_ms", 6000).commit()
        VideoProcessor.debugLogEnabled = true
    }

    private fun assertFollows(track: List<Anchor>, x: (Long) -> Float, other: (Long) -> Float) {
        val log = VideoProcessor.debugLog.toString()
        // Only anchors from 2400 ms on are checked, after the crossing, with a 0.03 tolerance;
        // other only appears in the failure message.
        for (a in track.filter { it.tMs >= 2400 })
            assertTrue("t=${a.tMs} cx=${a.cx} want ${x(a.tMs)} not ${other(a.tMs)}\n$log", abs(a.cx - x(a.tMs)) < 0.03f)
    }

    @Test fun buildTrackFollowsThePickedDancerThroughTheCrossing() {
        val track = VideoProcessor.buildTrack(ctx, uri, seedAt(red(650)), 650)
        // cadence 4000 ms × 6000 ms / 80 s = 300 ms, plus the pick time
        assertEquals((0L..3900L step 300).toList().plus(650L).sorted(), track.map { it.tMs })
        for (a in track) assertTrue(a.cx - a.w / 2 >= 0f && a.cx + a.w / 2 <= 1f && a.cy - a.h / 2 >= 0f && a.cy + a.h / 2 <= 1f)
        assertEquals(red(650), track.first { it.tMs == 650L }.cx, 0.02f)
        assertFollows(track, red, green)
        // 15 frames: the 14 cadence times 0..3900 plus the 650 ms pick frame.
        assertTrue(VideoProcessor.debugLog.contains("VideoProcessor 抽帧 15/15 sampleMs=300"))
        // the weak frame after the crossing went to the skeleton check, which did not vouch for the green one there
        assertTrue(VideoProcessor.debugLog.contains("骨骼辅锚 0/1"))
        assertTrue(TrackSummary.text.contains("采样 15 帧"))
    }

    @Test fun buildTracksGivesEachSeedItsOwnTrack() {
        val (a, b) = VideoProcessor.buildTracks(ctx, uri, listOf(seedAt(red(650)), seedAt(green(650))), 650)
        assertFollows(a, red, green)
        assertFollows(b, green, red)
        assertTrue(TrackSummary.text.contains("===== 主角 2/2 ====="))
    }

    @Test fun timetableAddsThePickTimeOnlyWhenAlignedAndInsideTheClip() {
        // 450 falls between cadence times and inside the 700 ms clip, so it is inserted in order;
        // 900 lies past 700 and is not added.
        assertEquals(listOf(0L, 300L, 450L, 600L), VideoProcessor.timetable(700, 300, 5, 450))
        assertEquals(listOf(0L, 300L), VideoProcessor.timetable(700, 300, 2, 900))
        FeatureFlags.alignPickFrame = false
        // try/finally restores the flag so later tests see the default alignment.
        try { assertEquals(listOf(0L, 300L, 600L), VideoProcessor.timetable(700, 300, 5, 450)) }
        finally { FeatureFlags.alignPickFrame = true }
    }
}
