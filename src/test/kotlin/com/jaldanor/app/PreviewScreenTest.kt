package com.jaldanor.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VideoRendererTest.SurfaceEncoderShadow::class, RecordingSurfaceTexture::class])
class PreviewScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var nav: NavHostController

    /** A work holding the given outputs (placeholder bytes), opened on the preview page as after generating. */
    private fun work(id: String, vararg outputs: String): File {
        val d = WorksStore.dir(ctx, id).apply { mkdirs() }
        File(d, WorksStore.META).writeText(JSONObject().put("createdAt", 1L).put("effect", "vertical").toString())
        outputs.forEach { File(d, it).writeBytes(ByteArray(64)) }
        AppState.reset()
        AppState.workId = id; AppState.effect = "vertical"
        AppState.outputVertical = File(d, WorksStore.VERTICAL).takeIf { it.exists() }?.path
        AppState.outputHorizontal = File(d, WorksStore.HORIZONTAL).takeIf { it.exists() }?.path
        return d
    }

    private fun preview(store: CommercialStore) = rule.setContent {
        CompositionLocalProvider(LocalCommercial provides store) {
            JaldaNorTheme {
                nav = rememberNavController()
                NavHost(nav, "home") {
                    composable("home") { Text("home") }
                    composable("preview") { PreviewScreenRoute(nav)(this, it) }
                }
            }
        }
    }.also { rule.runOnUiThread { nav.navigate("preview") } }

    // renders and saves run off the main thread; the main looper and compose frames turn while waiting
    private fun until(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!what()) { check(System.currentTimeMillis() < deadline) { "timed out" }; rule.waitForIdle(); Thread.sleep(20) }
    }

    @Test fun playsTheOutputOfEachTab() {
        val d = work("w1", WorksStore.VERTICAL, WorksStore.HORIZONTAL)
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        for (f in listOf(WorksStore.VERTICAL, WorksStore.HORIZONTAL))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(d, f).path), ShadowMediaPlayer.MediaInfo(2000, 0))
        fun playing(name: String) = players.any { shadowOf(it).dataSource == DataSource.toDataSource(File(d, name).path) && it.isPlaying }
        preview(CommerceStandIn.store())
        until { playing(WorksStore.VERTICAL) }
        rule.onNodeWithText("横屏").performClick()
        until { playing(WorksStore.HORIZONTAL) }
        assertTrue(players.none { shadowOf(it).dataSource == DataSource.toDataSource(File(d, WorksStore.VERTICAL).path) && it.isPlaying })
    }

    @Test fun generatesTheOtherOrientationThenReRendersANewStyle() {
        val d = work("w2", WorksStore.VERTICAL)
        AppState.videoUri = Uri.fromFile(File(ctx.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1)) })
        feedRenderClip(ctx, AppState.videoUri!!)
        // the source is plain green at every frame, for the style still
        val green = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        for (t in 0L until 2000L step 100) ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(ctx, AppState.videoUri), t * 1000, green)
        AppState.track = (0..2000L step 250).map { Anchor(it, 0.3f + 0.4f * it / 2000, 0.55f, 0.1f, 0.5f, emptyList()) }
        AppState.renderedStyleV = StyleConfig(); CustomStyle.active = StyleConfig()
        preview(CommerceStandIn.store())

        rule.onNodeWithText("横屏").performClick()
        rule.onNodeWithText("生成横屏 →").performClick()
        until { AppState.outputHorizontal != null }
        assertEquals(File(d, WorksStore.HORIZONTAL).path, AppState.outputHorizontal)
        assertTrue(WorksStore.list(ctx).single().horizontal!!.length() > 0)

        // 竖屏: 人物大小 → 小, which leaves the clip unplayable until it is rendered again
        rule.onNodeWithText("竖屏").performClick()
        // the rail's buttons in tool order, each beside its title
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("人物大小")))[StyleTool.VERTICAL.indexOf(StyleTool.SUBJECT_SIZE)].performClick()
        rule.onNodeWithText("小").performClick()
        rule.onNodeWithText("×").performClick()
        // until it is, a still of the new style covers the clip: the green source cropped to 9:16
        var span: Pair<Int, Int>? = null
        until {
            val px = rule.onNodeWithContentDescription("成片播放").captureToImage().toPixelMap()
            val pts = (0 until px.width).flatMap { x -> (0 until px.height).filter { px[x, it].green > 0.6f && px[x, it].red < 0.3f }.map { x to it } }
            span = pts.takeIf { it.isNotEmpty() }?.let { p -> p.maxOf { it.first } - p.minOf { it.first } + 1 to p.maxOf { it.second } - p.minOf { it.second } + 1 }
            span != null
        }
        assertEquals(9f / 16, span!!.first.toFloat() / span!!.second, 0.03f)
        val stamp = AppState.renderStamp
        rule.onNodeWithText("重新渲染").performClick()
        until { AppState.renderStamp > stamp }
        rule.onNodeWithText("✓ 已更新为新效果").assertExists()
        val small = StyleConfig().with(StyleTool.SUBJECT_SIZE, 0)
        assertEquals(small, AppState.renderedStyleV)
        assertEquals(small, StyleStore.load(ctx, AppState.videoUri))
        assertTrue(!File(d, WorksStore.VERTICAL).readBytes().contentEquals(ByteArray(64))) // the placeholder was replaced
    }

    @Test fun saveAndShareCountOncePerWorkThenAnotherWorkNeedsMembership() {
        clearFileProviderCache()
        val d = work("w3", WorksStore.VERTICAL)
        val store = CommerceStandIn.store()
        (1..7).forEach { store.finishExport(store.beginExport("old$it"), true) }
        store.refreshQuota()
        preview(store)
        rule.onNodeWithText(MembershipCopy.rules()).assertExists()

        rule.onNodeWithText("保存到相册").performClick()
        until { AppState.toastMsg != null }
        assertEquals("保存成功 · 免费导出还剩 0 次", AppState.toastMsg)

        AppState.toastMsg = null
        rule.onNodeWithText("分享").performClick()
        assertEquals("分享成功", AppState.toastMsg)
        val chooser = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(FileProvider.getUriForFile(ctx, "com.jaldanor.app.fileprovider", File(d, WorksStore.VERTICAL)),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // the free exports are spent: another work's save opens the membership panel
        work("w4", WorksStore.VERTICAL)
        rule.onNodeWithText("保存到相册").performClick()
        assertEquals(MemberPage.PANEL, store.memberPage)
    }
}
