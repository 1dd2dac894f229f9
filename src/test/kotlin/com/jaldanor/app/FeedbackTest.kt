package com.jaldanor.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jaldanor.app.TroubleReport.Scene
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun failedGenerationReportIsSharedThroughTheFileProvider() {
        clearFileProviderCache()
        StallProbe.begin(); StallProbe.mark("跟踪主体"); StallProbe.end()
        var closed = false
        rule.setContent { JaldaNorTheme { FeedbackSheet(Scene.FAILED, 42) { closed = true } } }
        rule.onNodeWithText("每次都这样").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("第二段就停了")
        rule.onNodeWithText("发到我们的邮箱").performScrollTo().performClick()
        assertTrue(closed)
        // no mail app is installed here, so the mail-only selector gives way to the chooser
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertArrayEquals(arrayOf("support@contact.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val file = File(app.filesDir, "JaldaNor 诊断信息.txt")
        assertEquals(FileProvider.getUriForFile(app, "com.jaldanor.app.fileprovider", file),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val report = file.readText()
        listOf("错误码: SD-N42-C0\nJaldaNor 反馈（生成失败）\n用户勾选: 每次都这样\n用户留言: 第二段就停了\n",
            "阶段: 跟踪主体", "===== 线程栈 =====").forEach { assertTrue(it, it in report) }
    }

    @Test fun generalFeedbackCarriesNoRunEvidenceAndTheWatchdogFreezesAStall() {
        val args = arrayOf("错误码: SD-H40-C2", "包版本: 1.0.0", "\"main\" RUNNABLE", "摘要", "取证")
        fun body(scene: Scene) = TroubleReport.body(scene, args[0], listOf("功能建议"), " 想加贴纸 ", args[1], args[2], args[3], args[4])
        val head = "用户勾选: 功能建议\n用户留言: 想加贴纸\n\n包版本: 1.0.0\n"
        assertEquals("JaldaNor 反馈（意见反馈）\n$head", body(Scene.GENERAL))
        assertEquals("错误码: SD-H40-C2\nJaldaNor 反馈（生成失败）\n$head\n===== 认人摘要 =====\n摘要\n===== 线程栈 =====\n\"main\" RUNNABLE\n\n取证",
            body(Scene.FAILED))

        StallProbe.begin()
        try {
            ShadowSystemClock.advanceBy(Duration.ofMillis(StallProbe.ABORT_MS - 1_000))
            StallProbe.touch() // progress keeps the run alive
            ShadowSystemClock.advanceBy(Duration.ofMillis(2_000))
            Thread.sleep(1_500)
            assertFalse(StallProbe.aborted)
            ShadowSystemClock.advanceBy(Duration.ofMillis(StallProbe.ABORT_MS))
            val deadline = System.currentTimeMillis() + 5_000
            while (!StallProbe.aborted && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(StallProbe.aborted)
            assertTrue(StallProbe.stallStack.contains("    at "))
            assertEquals("错误码: SD-H40-C0", StallProbe.errorCode(40))
            assertTrue("结果: 卡死中止" in StallProbe.fieldsOnly(40, app))
        } finally { StallProbe.end() }
    }
}
