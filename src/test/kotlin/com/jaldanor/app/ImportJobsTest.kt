/*
 * Checks checkDecodable, which returns a user-facing reason when an imported video can't be used.
 * Each case sets up a source through the shadow extractor and codec list, then asserts the reason
 * text.
 */
package com.jaldanor.app

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

// Why an imported video is turned away; importing and trimming run from the app's start in AppFlowTest.
@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val avc = MediaFormat.createVideoFormat("video/avc", 640, 360)

    /**
     * Every track gets the same 4096 bytes of sample data.
     */
    private fun feed(u: Uri, vararg tracks: MediaFormat) =
        tracks.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, u, null), it, ByteArray(4096) { i -> i.toByte() }) }

    @Test fun checkDecodableNamesWhyAVideoCannotBeUsed() {
        val uri = Uri.parse("content://picker/dance.mp4")
        // With only an audio track, there is no video to find.
        feed(uri, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
        assertTrue(checkDecodable(ctx, uri)!!.contains("没有找到视频画面"))
        // a decoder that takes the samples but never puts out a frame
        val mute = Uri.parse("content://picker/mute.mp4")
        feed(mute, avc)
        // The codec list entry makes the decoder findable for avc, and ShadowMediaCodec.addDecoder
        // gives it its behaviour.
        addDecoder("c2.mute.decoder", avc)
        // The codec function moves the input to its limit and writes nothing, so input is consumed
        // but no frame ever comes out.
        ShadowMediaCodec.addDecoder("c2.mute.decoder", ShadowMediaCodec.CodecConfig(512, 512) { i, _ -> i.position(i.limit()) })
        assertTrue(checkDecodable(ctx, mute)!!.contains("没能出画面"))
    }
}
