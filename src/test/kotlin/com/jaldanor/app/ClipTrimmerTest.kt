/*
 * Checks ClipTrimmer.trim against the shadowed extractor and muxer. feed registers a two-track
 * source for the uri in TimedExtractor.feeds, trim reads it, and the assertions inspect what
 * RecordingMuxer recorded as (track, ptsUs, flags) triples and its orientation hint. Those records
 * are static and shared across tests, so clear must reset them before each test.
 */
package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractor::class, RecordingMuxer::class])
class ClipTrimmerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val uri = Uri.fromFile(File(ctx.cacheDir, "src.mp4"))

    // 10 s at 10 fps with a keyframe each second, rotated 90°; audio packets every 20 ms
    private fun feed(audioMime: String) {
        val v = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setInteger(MediaFormat.KEY_ROTATION, 90) }
        val a = MediaFormat.createAudioFormat(audioMime, 44100, 2)
        // The video track's index is 0 and the audio track's is 1, matching the muxer track
        // numbers the assertions filter on.
        TimedExtractor.feeds[uri.toString()] = listOf(
            TimedExtractor.Track(v, (0 until 100).map { it * 100_000L to (it % 10 == 0) }),
            TimedExtractor.Track(a, (0 until 500).map { it * 20_000L to true }),
        )
    }

    @Before fun clear() { RecordingMuxer.written.clear(); RecordingMuxer.rotation = 0 }

    @Test fun keepsTheRangeFromThePreviousKeyframeWithRotationInANewFolder() {
        feed(MediaFormat.MIMETYPE_AUDIO_AAC)
        // Neither the fresh nor the trim folder exists yet, so a pass also shows trim creating the
        // parent folders.
        val out = File(ctx.cacheDir, "fresh/trim/clip.mp4")
        assertTrue(ClipTrimmer.trim(ctx, uri, 2500, 6000, out))
        assertTrue(out.length() > 0)
        assertEquals(90, RecordingMuxer.rotation)
        val video = RecordingMuxer.written.filter { it.first == 0 }
        val audio = RecordingMuxer.written.filter { it.first == 1 }
        // starts at the 2 s keyframe (rebased to 0) and keeps everything up to 6 s
        assertEquals(41, video.size)
        // Video samples 20 through 60 are the 2 s keyframe through the 6 s frame, which makes 41
        // samples. The first of them is the keyframe.
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, video.first().third)
        // 2,000,000 µs is rebased to 0, and 6,000,000 µs becomes 4,000,000.
        assertEquals(listOf(0L, 4_000_000L), listOf(video.first().second, video.last().second))
        // Audio is cut on the same 2 s to 6 s span as video, not from 2.5 s.
        assertEquals(listOf(0L, 4_000_000L), listOf(audio.first().second, audio.last().second))
    }

    @Test fun aFailedTrimLeavesNoFile() {
        // raw PCM must be transcoded; here the transcoder can't open the source, so the trim fails
        feed("audio/raw")
        val out = File(ctx.cacheDir, "trim/clip.mp4")
        assertFalse(ClipTrimmer.trim(ctx, uri, 2500, 6000, out))
        // A failed trim must not leave a partial output behind.
        assertFalse(out.exists())
    }
}
