/*
 * Feeds Robolectric's retriever shadow a rotated clip and tests FrameSampler on it. The init block
 * runs before each test and registers metadata and three frames for the uri. Each frame's top half
 * is red and its bottom half blue, which lets a crop's position be read from pixel colours.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

// A 640x352 clip recorded with rotation 90: on screen it is 352x640, and frames are fed only at that size.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameSamplerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val uri = Uri.fromFile(File(ctx.cacheDir, "turned.mp4"))

    init {
        val ds = DataSource.toDataSource(ctx, uri)
        for ((k, v) in listOf(METADATA_KEY_VIDEO_WIDTH to "640", METADATA_KEY_VIDEO_HEIGHT to "352",
            METADATA_KEY_VIDEO_ROTATION to "90", METADATA_KEY_DURATION to "3000"))
            ShadowMediaMetadataRetriever.addMetadata(ds, k, v)
        for (t in listOf(0L, 500L, 1250L)) {
            // top half red, bottom half blue
            val bmp = Bitmap.createBitmap(352, 640, Bitmap.Config.ARGB_8888)
            // Only the top 320 rows are clipped before the red fill, so the lower 320 rows stay
            // blue.
            Canvas(bmp).apply { drawColor(Color.BLUE); clipRect(0, 0, 352, 320); drawColor(Color.RED) }
            // Retriever times are in microseconds, so t in ms is multiplied by 1000.
            ShadowMediaMetadataRetriever.addScaledFrame(ds, t * 1000, 352, 640, bmp)
        }
    }

    @Test fun keysAreTheRequestedTimesAtMostMaxSamplesTurnedUpright() {
        // The requested times come back sorted and with the repeated 1250 dropped. The cap of 2
        // keeps 0 and 500.
        assertEquals(listOf(0L, 500L), FrameSampler.sample(ctx, uri, 250, 720, 2, listOf(1250L, 500L, 1250L, 0L)) {}.map { it.first })
        assertEquals(listOf(1250L), FrameSampler.sample(ctx, uri, 250, 720, 5, listOf(1250L)) {}.map { it.first })
        assertNotNull(FrameSampler.oneFrameNear(ctx, uri, 500, 720))
        // with rotation ignored the frame is asked for at the coded 640x352, which this clip never gives
        FeatureFlags.respectVideoRotation = false
        // The flag is global, so it is restored in finally to keep it from leaking into other
        // tests.
        try { assertNull(FrameSampler.oneFrameNear(ctx, uri, 500, 720)) } finally { FeatureFlags.respectVideoRotation = true }
    }

    @Test fun cropIsTheRequestedRegionScaledToItsLongSide() {
        // The request is read as fractions 0, 0.5 to 1, 1 of the upright 352x640 frame, which is
        // its lower half, 352x320.
        val req = FrameSampler.CropRequest(7, 500, 0f, 0.5f, 1f, 1f, 384)
        val (got, bmp) = FrameSampler.crops(ctx, uri, listOf(req)).single()
        assertEquals(req, got)
        // The long side goes from 352 to 384. The short side scales as 320 × 384 / 352 = 349.09,
        // giving 349.
        assertEquals(384 to 349, bmp.width to bmp.height)
        assertEquals(Color.BLUE, bmp.getPixel(5, 5))
        // Both far corners are blue, so no red from the top half is in the crop.
        assertEquals(Color.BLUE, bmp.getPixel(378, 343))
    }
}
