package com.jaldanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

// Effect → analyzing → pick → generating on clips whose frames are fed to the MediaMetadataRetriever shadow.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickFlowTest {
    @get:Rule val rule = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private lateinit var nav: NavHostController

    private fun route() = nav.currentDestination?.route

    private fun start(at: String) = rule.setContent {
        nav = rememberNavController()
        JaldaNorTheme {
            NavHost(nav, "effect") {
                composable("effect") { EffectScreen(nav) }
                composable("analyzing") { AnalyzingScreen(nav) }
                composable("pick") { PickScreen(nav) }
                composable("generating") {}
            }
        }
    }.also { if (at != "effect") rule.runOnUiThread { nav.navigate(at) } }

    /** A 640x352 clip, 4 s long, whose frame at 1 s shows white figures (50x180 px) centred at [xs]. */
    private fun clip(vararg xs: Int): Uri {
        val uri = Uri.fromFile(File(ctx.cacheDir, "clip${xs.size}.mp4"))
        val ds = DataSource.toDataSource(ctx, uri)
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_VIDEO_HEIGHT, "352")
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_DURATION, "4000")
        val bmp = Bitmap.createBitmap(640, 352, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(Color.rgb(16, 16, 16)) }
        val p = Paint().apply { color = Color.WHITE }
        for (x in xs) { c.drawCircle(x.toFloat(), 104f, 14f, p); c.drawRect(x - 25f, 120f, x + 25f, 270f, p) }
        ShadowMediaMetadataRetriever.addScaledFrame(ds, 1_000_000L, 640, 352, bmp)
        return uri
    }

    @Test fun eachOutputIsChosenThenAnalyzing() {
        AppState.videoUri = null
        start("effect")
        for ((label, value) in listOf("竖屏直拍" to "vertical", "横屏" to "horizontal", "竖屏 + 横屏" to "both")) {
            rule.onNodeWithText(label).performClick()
            rule.waitForIdle()
            assertEquals(value, AppState.effect)
            assertEquals("analyzing", route())
            rule.runOnUiThread { nav.popBackStack() }
        }
    }

    @Test fun twoFiguresGiveTwoBoxesAndTheTappedOneIsTheSeed() {
        AppState.videoUri = clip(160, 470); AppState.trimStartMs = 2_000L
        start("analyzing")
        rule.waitUntil(20_000) { route() == "pick" }
        val boxes = AppState.analyzeBoxes.sortedWith(pickScreenScoreComparator)
        assertTrue(boxes.map { it.cx * 640 }.sorted().zip(listOf(160f, 470f)).all { (a, b) -> kotlin.math.abs(a - b) < 8 })
        rule.onNodeWithContentDescription("人物 1").assertExists()
        rule.onNodeWithContentDescription("人物 2").performClick()
        rule.onNodeWithText("开始生成").performClick()
        rule.waitForIdle()
        assertEquals("generating", route())
        assertEquals(boxes[1], AppState.subjectSeed)
        assertEquals(null, AppState.subjectSeeds)
        assertEquals(3_000L, AppState.pickTimeMs)
        // back on the pick page, both dancers: one seed each, the seed frame spans both
        rule.runOnUiThread { nav.popBackStack() }
        rule.onNodeWithContentDescription("人物 1").performClick()
        rule.onNodeWithContentDescription("人物 2").performClick()
        rule.onNodeWithText("开始生成").performClick()
        rule.waitForIdle()
        assertEquals(boxes.toSet(), AppState.subjectSeeds!!.toSet())
        assertEquals(boxes.minOf { it.x1 } to boxes.maxOf { it.x2 }, AppState.subjectSeed!!.x1 to AppState.subjectSeed!!.x2)
    }

    @Test fun nobodyInTheClipSaysSoAndOffersFeedbackAndBack() {
        AppState.videoUri = clip()
        start("analyzing")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("没找到可以跟拍的人").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("画面里没有认出人物，换一段有人出镜的视频再试试。").assertExists()
        rule.onNodeWithText("点此反馈").performClick()
        rule.onNodeWithText("告诉我们发生了什么").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("返回").performClick()
        rule.waitForIdle()
        assertEquals("effect", route())
    }
}
