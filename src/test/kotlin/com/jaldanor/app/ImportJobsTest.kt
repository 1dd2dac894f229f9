package com.jaldanor.app

import android.content.Context
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportJobsTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val uri = Uri.parse("content://picker/dance.mp4")
    private val avc = MediaFormat.createVideoFormat("video/avc", 640, 360)

    private fun feed(u: Uri, vararg tracks: MediaFormat) =
        tracks.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, u, null), it, ByteArray(4096) { i -> i.toByte() }) }

    // a 20 s clip picked on home: one video track of encoded bytes, its length and size for the retriever
    private fun pick() {
        feed(uri, avc)
        val ds = DataSource.toDataSource(ctx, uri)
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        AppState.reset(); AppState.rawVideoUri = uri; AppState.videoUri = uri
        rule.setContent {
            JaldaNorTheme {
                val nav = rememberNavController()
                NavHost(nav, "import") {
                    composable("import") { ImportScreen(nav) }
                    composable("effect") { Text("效果页") }
                }
            }
        }
    }

    @Test fun importAndTrimGoesOnToEffectWithTheTrimmedClip() {
        addDecoder("c2.test.avc.decoder", avc)
        pick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithTag("trimBar").assertExists() }.isSuccess }
        // pull the end handle to the middle of the bar (first off the bar's axis, past the touch slop)
        rule.onNodeWithTag("trimBar").performTouchInput {
            down(Offset(width - 6.dp.toPx(), centerY)); moveBy(Offset(0f, -20f)); moveTo(Offset(width / 2f, 0f)); up()
        }
        rule.onNodeWithText("下一步").performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("效果页").assertExists() }.isSuccess }
        val clip = File(AppState.videoUri!!.path!!)
        assertEquals(File(ctx.cacheDir, "trim"), clip.parentFile)
        assertTrue(clip.length() > 0)
        assertEquals(0L, AppState.trimStartMs)
        assertTrue(AppState.trimEndMs in 8_000L..12_000L)
    }

    @Test fun aVideoThisPhoneCannotDecodeIsRejectedWithFeedback() {
        pick()  // no decoder for video/avc here
        rule.onNodeWithText("下一步").performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("这段视频处理不了").assertExists() }.isSuccess }
        rule.onNodeWithText(TroubleReport.importReject).assertExists()
        assertTrue(TroubleReport.importReject.startsWith("这台手机解不了这种视频格式"))
        rule.onNodeWithText("点此反馈").performClick()
        rule.onNodeWithText("这个视频哪来的").assertExists()
        assertEquals(uri, AppState.videoUri)
    }

    @Test fun checkDecodableNamesWhyAVideoCannotBeUsed() {
        feed(uri, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
        assertTrue(checkDecodable(ctx, uri)!!.contains("没有找到视频画面"))
        // a decoder that takes the samples but never puts out a frame
        val mute = Uri.parse("content://picker/mute.mp4")
        feed(mute, avc)
        addDecoder("c2.mute.decoder", avc)
        ShadowMediaCodec.addDecoder("c2.mute.decoder", ShadowMediaCodec.CodecConfig(512, 512) { i, _ -> i.position(i.limit()) })
        assertTrue(checkDecodable(ctx, mute)!!.contains("没能出画面"))
    }
}
