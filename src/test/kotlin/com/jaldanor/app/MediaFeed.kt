package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.media.MediaMuxer
import android.net.Uri
import android.view.Surface
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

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

/** Remembers the last SurfaceTexture made, for native graphics, whose Surface shadow keeps none. */
@Implements(SurfaceTexture::class)
class RecordingSurfaceTexture {
    @RealObject lateinit var real: SurfaceTexture
    @Implementation protected fun __constructor__(tex: Int) { last = real }
    companion object { @Volatile var last: SurfaceTexture? = null }
}

/** A 2 s 640x360 clip at 10 fps fed to the extractor, with a decoder that hands each frame to its output surface. */
internal fun feedRenderClip(ctx: Context, uri: Uri) {
    val fmt = MediaFormat.createVideoFormat("video/avc", 640, 360).apply {
        setInteger(MediaFormat.KEY_FRAME_RATE, 10); setLong(MediaFormat.KEY_DURATION, 2_000_000L)
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), fmt, ByteArray(10 * 1000))
    var texture: SurfaceTexture? = null
    val post = SurfaceTexture::class.java.getDeclaredMethod("postEventFromNative", WeakReference::class.java).apply { isAccessible = true }
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1000, 1000, object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(src: ByteBuffer, dst: ByteBuffer) {
            val frame = src.hasRemaining(); dst.put(src)
            if (frame) post.invoke(null, WeakReference(texture))
        }
        override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            texture = surface?.let { (Shadow.extract<Any>(it) as? ShadowSurface)?.surfaceTexture ?: RecordingSurfaceTexture.last }
        }
    }))
}

/**
 * A 640x360 clip [durMs] long fed to the retriever, a frame every [stepMs]: bright figures (head and body,
 * 50x180 px) on a dark ground, each in its colour, centred at the x its function gives for the time.
 */
fun feedFigures(ctx: Context, uri: Uri, durMs: Long, stepMs: Long, vararg figures: Pair<Int, (Long) -> Float>) {
    val ds = DataSource.toDataSource(ctx, uri)
    for ((k, v) in listOf(METADATA_KEY_VIDEO_WIDTH to "640", METADATA_KEY_VIDEO_HEIGHT to "360", METADATA_KEY_DURATION to "$durMs"))
        ShadowMediaMetadataRetriever.addMetadata(ds, k, v)
    for (t in 0L..durMs step stepMs) {
        val bmp = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(Color.rgb(16, 16, 16)) }
        for ((colour, x) in figures) {
            val p = Paint().apply { color = colour }
            c.drawCircle(x(t), 104f, 14f, p); c.drawRect(x(t) - 25f, 120f, x(t) + 25f, 270f, p)
        }
        ShadowMediaMetadataRetriever.addScaledFrame(ds, t * 1000, 640, 360, bmp)
        ShadowMediaMetadataRetriever.addFrame(ds, t * 1000, bmp)
    }
}

/**
 * A 2 s clip in the app's cache the app can import, analyse and render: [feedFigures] for the retriever,
 * [feedRenderClip] for the extractor and decoder, a decoder in the codec list.
 */
fun feedDanceClip(ctx: Context, name: String, vararg figures: Pair<Int, (Long) -> Float>): Uri {
    val uri = Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(ByteArray(1)) })
    feedFigures(ctx, uri, 2000, 50, *figures)
    feedRenderClip(ctx, uri)
    addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 640, 360))
    // the progress budget reads the clip's format through a file descriptor
    DataSource.setFileDescriptorTransform { _, _ -> uri.toString() }
    return uri
}
