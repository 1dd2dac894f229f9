package com.jaldanor.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer

/** Registers a decoder for [fmt] with the shadow codec list (Robolectric has none by default). */
fun addDecoder(name: String, fmt: MediaFormat) {
    val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(fmt)
        .setIsEncoder(false).setColorFormats(intArrayOf(0x7F420888))
        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = 8; level = 0x4000 })).build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
}

/**
 * Stands in for the device's demuxer where timing matters: Robolectric's own extractor shadow has
 * no sample times, sync flags or seeking. Tracks are fed per uri as (timeUs, sync) samples.
 */
@Implements(MediaExtractor::class)
class TimedExtractor {
    class Track(val format: MediaFormat, val samples: List<Pair<Long, Boolean>>)
    companion object { val feeds = HashMap<String, List<Track>>() }
    private var tracks = emptyList<Track>()
    private var sel = -1
    private var pos = 0
    private fun cur() = tracks.getOrNull(sel)?.samples?.getOrNull(pos)

    @Implementation protected fun setDataSource(ctx: Context, uri: Uri, headers: Map<String, String>?) { tracks = feeds[uri.toString()].orEmpty() }
    @Implementation protected fun getTrackCount() = tracks.size
    @Implementation protected fun getTrackFormat(i: Int) = tracks[i].format
    @Implementation protected fun selectTrack(i: Int) { sel = i; pos = 0 }
    @Implementation protected fun seekTo(us: Long, mode: Int) {
        val s = tracks[sel].samples
        pos = if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) s.indexOfFirst { it.second && it.first >= us }.let { if (it < 0) s.size else it }
        else s.indexOfLast { it.second && it.first <= us }.coerceAtLeast(0)
    }
    @Implementation protected fun readSampleData(b: ByteBuffer, off: Int): Int {
        val (t, _) = cur() ?: return -1
        b.position(off); b.putLong(t)
        return 8
    }
    @Implementation protected fun getSampleTime() = cur()?.first ?: -1L
    @Implementation protected fun getSampleFlags() = if (cur()?.second == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    @Implementation protected fun advance(): Boolean { pos++; return cur() != null }
}

/** Robolectric's muxer (bytes go straight to the file) that also records rotation and (track, ptsUs, flags). */
@Implements(MediaMuxer::class)
class RecordingMuxer : ShadowMediaMuxer() {
    @RealObject private lateinit var real: MediaMuxer
    @Implementation protected fun writeSampleData(track: Int, b: ByteBuffer, info: MediaCodec.BufferInfo) {
        written += Triple(track, info.presentationTimeUs, info.flags)
        nativeWriteSampleData(ReflectionHelpers.getField(real, "mNativeObject"), track, b, info.offset, info.size, info.presentationTimeUs, info.flags)
    }
    companion object {
        var rotation = 0
        val written = ArrayList<Triple<Int, Long, Int>>()
        @JvmStatic @Implementation fun nativeSetOrientationHint(h: Long, degrees: Int) { rotation = degrees }
    }
}
