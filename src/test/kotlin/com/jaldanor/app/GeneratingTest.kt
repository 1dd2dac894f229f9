package com.jaldanor.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.util.DataSource

// Pick done → generating: the page starts RenderService, which Robolectric runs from the started intent as Android would.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VideoRendererTest.SurfaceEncoderShadow::class, RecordingSurfaceTexture::class])
class GeneratingTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var nav: NavHostController

    /** As the pick page leaves it: a 2 s clip, one dancer walking right, picked at 0.5 s of the original (trimmed from 0). */
    private fun picked(): Uri {
        val uri = Uri.fromFile(File(app.cacheDir, "dance.mp4").apply { writeBytes(ByteArray(1)) })
        val x = { t: Long -> 200f + 240f * t / 2000 }
        feedFigures(app, uri, 2000, Color.WHITE to x)
        AppState.reset()
        AppState.videoUri = uri; AppState.trimStartMs = 0; AppState.effect = "vertical"
        AppState.subjectSeed = Box((x(500) - 25) / 640, 90f / 360, (x(500) + 25) / 640, 270f / 360, 0.9f)
        AppState.pickTimeMs = 500
        return uri
    }

    private fun generating() = rule.setContent {
        JaldaNorTheme {
            nav = rememberNavController()
            NavHost(nav, "pick") {
                composable("pick") { Text("pick") }
                composable("generating") { GeneratingScreenRoute(nav)(this, it) }
                composable("preview") { Text("preview") }
            }
        }
    }.also { rule.runOnUiThread { nav.navigate("generating") } }

    /** The service Android would start for the intent the page sent, run to its end; gives the texts shown meanwhile. */
    private fun runStartedService(): Set<String> {
        rule.waitForIdle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(RenderService::class.java.name, intent.component!!.className)
        Robolectric.buildService(RenderService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 120_000
        val shown = mutableSetOf<String>()
        while (RenderService.state.value == RenderService.State.RUNNING) {
            check(System.currentTimeMillis() < deadline) { "timed out" }; rule.waitForIdle(); Thread.sleep(20)
            rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
                .forEach { shown += it.text }
        }
        rule.waitForIdle()
        return shown
    }

    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test fun pickedDancerIsRenderedIntoANewWorkOnHomeThenPreview() {
        val uri = picked()
        feedRenderClip(app, uri)
        // the progress budget reads the clip's format through a file descriptor
        DataSource.setFileDescriptorTransform { _, _ -> uri.toString() }
        generating()
        rule.onNodeWithText("0%").assertExists()
        rule.onNodeWithText("正在生成专属你的直拍视频…").assertExists()
        val shown = runStartedService()
        // while it ran, the page showed the climbing percentage and the stage
        assertTrue(shown.toString(), shown.any { Regex("[1-9][0-9]?%").matches(it) } && "正在看清画面里的每个人" in shown)
        assertEquals("preview", nav.currentDestination?.route)
        assertEquals(listOf("pick", "preview"), nav.currentBackStack.value.mapNotNull { it.destination.route })
        assertEquals(1f, RenderService.progress.value)
        assertEquals("你的直拍视频生成好啦", notification(4202).extras.getString("android.title"))

        val work = WorksStore.list(app).single()
        assertEquals(AppState.workId, work.id)
        assertEquals(work.vertical!!.path, AppState.outputVertical)
        assertEquals("vertical", JSONObject(File(work.dir, WorksStore.META).readText()).getString("effect"))
        assertTrue(WorksStore.diagnostic(app, work.id)!!.contains("结果: 成片"))
        assertTrue(AppState.track.isNotEmpty())
    }

    @Test fun failedRenderShowsTheReasonAndFeedback() {
        picked() // nothing is fed to the extractor: the clip can't be decoded for rendering
        generating()
        runStartedService()
        assertEquals("generating", nav.currentDestination?.route)
        rule.onNodeWithText("生成没成功").assertExists()
        rule.onNodeWithText(RenderService.errorMsg!!).assertExists()
        assertEquals("生成没成功", notification(4202).extras.getString("android.title"))
        assertTrue(WorksStore.list(app).isEmpty())
        rule.onNodeWithText("点此反馈").performClick()
        rule.onNodeWithText("换别的视频也失败").assertExists()
    }
}
