package com.jaldanor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.util.DataSource

/**
 * The main journey from the app's start (MainActivity on a fresh install, the commerce stand-in answering):
 * import a clip of two dancers, pick one, generate, save; then the work on home (open, rename, delete);
 * then membership and settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [VideoRendererTest.SurfaceEncoderShadow::class, RecordingSurfaceTexture::class])
class AppFlowTest {
    private val store = CommerceStandIn.store()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // loading, analysing and saving run off the main thread
    private fun until(m: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(20_000) { rule.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() == present }
    private fun shows(text: String) = until(hasText(text))

    @Test fun importGenerateSaveThenTheWorkOnHomeThenMembershipAndSettings() {
        // 1. the notice, then home: the stand-in offers a newer version, the library is empty
        rule.onNodeWithText("同意并继续").performClick()
        shows("发现新版本 1.1.0")
        rule.onNodeWithText("稍后再说").performClick()
        shows("生成的作品会出现在这里")

        // 2. the picker answers with a 2 s clip: a red dancer standing left, a blue one walking right
        val uri = Uri.fromFile(File(app.cacheDir, "dance.mp4").apply { writeBytes(ByteArray(1)) })
        val blue = { t: Long -> 380f + 160f * t / 2000 }
        feedFigures(app, uri, 2000, Color.rgb(255, 70, 70) to { _ -> 150f }, Color.rgb(70, 200, 255) to blue)
        feedRenderClip(app, uri)
        addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 640, 360))
        DataSource.setFileDescriptorTransform { _, _ -> uri.toString() }
        rule.onNodeWithText("＋ 导入视频").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.intent.action to picker.intent.type)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        shows("选择片段")
        rule.onNodeWithText("下一步").performClick()
        shows("选择成片样式")
        rule.onNodeWithText("竖屏直拍").performClick()
        shows("点选主角")
        val boxes = AppState.analyzeBoxes.sortedWith(pickScreenScoreComparator)
        assertEquals(2, boxes.size)
        rule.onNodeWithContentDescription("人物 2").assertExists()
        rule.onNodeWithContentDescription("人物 ${boxes.indexOfFirst { it.cx > 0.5f } + 1}").performClick()
        rule.onNodeWithText("开始生成").performClick()
        shows("正在生成专属你的直拍视频…")
        // the service Android starts for the page's intent
        val intent = shadowOf(app).nextStartedService
        assertEquals(RenderService::class.java.name, intent.component!!.className)
        Robolectric.buildService(RenderService::class.java, intent).create().startCommand(0, 1)
        rule.waitUntil(120_000) { RenderService.state.value != RenderService.State.RUNNING }
        shows("保存到相册")
        val work = WorksStore.list(app).single()
        assertTrue(work.vertical!!.length() > 0)
        assertEquals("vertical", JSONObject(File(work.dir, WorksStore.META).readText()).getString("effect"))
        // the blue dancer was followed
        assertTrue(AppState.track.isNotEmpty() && AppState.track.all { abs(it.cx * 640 - blue(it.tMs)) < 30 })
        rule.onNodeWithText("保存到相册").performClick()
        shows("保存成功 · 免费导出还剩 7 次")
        assertEquals(7, store.remaining)

        // 3. home lists the work; open it, rename it, delete it
        rule.onNodeWithContentDescription("返回").performClick()
        until(hasTestTag("work_info_${work.id}"))
        rule.onNodeWithTag("work_info_${work.id}", true).performClick()
        shows("保存到相册")
        assertTrue(AppState.fromWork)
        rule.onNodeWithText("人物大小").assertDoesNotExist() // no restyling without the source clip
        assertEquals(work.vertical!!.path, AppState.outputVertical)
        rule.onNodeWithContentDescription("返回").performClick()
        until(hasTestTag("work_info_${work.id}"))
        rule.onNodeWithTag("work_info_${work.id}", true).performTouchInput { longClick() }
        rule.onNodeWithText("重命名").performClick()
        rule.onNodeWithTag("work_name_input").performTextReplacement("双人练习")
        rule.onNodeWithText("保存").performClick()
        // the dialog closes once the name is stored; the card then shows it
        until(hasTestTag("work_rename_dialog"), present = false)
        shows("双人练习")
        assertEquals("双人练习", WorksStore.list(app).single().customName)
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithTag("work_info_${work.id}", true).performClick()
        rule.onNodeWithText("删除所选（1）").performScrollTo().performClick()
        shows("已删除 1 项")
        shows("生成的作品会出现在这里")
        assertFalse(work.dir.exists())

        // 4. the crown opens the membership panel; the gear opens settings, and 关于 shows
        rule.onNodeWithContentDescription("会员入口").performClick()
        shows("永久解锁")
        rule.onNodeWithContentDescription("关闭").performClick()
        until(hasText("永久解锁"), present = false)
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("关于 JaldaNor").performClick()
        shows("京ICP备2026048075号-1A")
        rule.onNodeWithContentDescription("返回").performClick()
        shows("联系我们")
        rule.onNodeWithContentDescription("返回").performClick()
        shows("＋ 导入视频")
    }
}
