package com.jaldanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.espresso.Espresso
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val ctx get() = rule.activity
    private lateinit var nav: NavHostController

    // 2026-03-05 14:07 local time, shown as "3月5日 14:07" when the work has no custom name
    private val march5 = Calendar.getInstance().apply { set(2026, 2, 5, 14, 7) }.timeInMillis

    private fun work(id: String, createdAt: Long, name: String? = null, horizontal: Boolean = false): File {
        val d = WorksStore.dir(ctx, id).apply { mkdirs() }
        File(d, WorksStore.META).writeText(JSONObject().put("createdAt", createdAt).put("effect", "both")
            .put("customName", name ?: "").toString())
        File(d, WorksStore.COVER).outputStream().use {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        File(d, WorksStore.VERTICAL).writeBytes(ByteArray(64))
        if (horizontal) File(d, WorksStore.HORIZONTAL).writeBytes(ByteArray(64))
        return d
    }

    private fun home() = rule.setContent {
        CompositionLocalProvider(LocalCommercial provides CommercialStore.get(ctx)) {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { HomeScreen(nav) }
                listOf("preview", "import", "settings").forEach { r -> composable(r) { Text("route $r") } }
            }
        }
    }

    // works load, save and delete on Dispatchers.IO, which the compose clock does not wait for
    private fun until(m: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(5000) { rule.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() == present }

    @Test fun showsWorksAndOpensOneIntoPreview() {
        work("a", march5)
        val b = work("b", march5 + 60_000, name = "春日练习", horizontal = true)
        // without cover.jpg the card shows the poster frame of its video
        val c = work("c", march5 - 60_000).also { File(it, WorksStore.COVER).delete() }
        ShadowMediaMetadataRetriever.addFrame(File(c, WorksStore.VERTICAL).path, 0L,
            Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888))
        home()
        // each card loads its cover on its own
        listOf("a", "b", "c").forEach { until(hasTestTag("work_cover_$it")) }
        rule.onNodeWithText("3月5日 14:07").assertExists()
        rule.onNodeWithText("春日练习").assertExists()
        rule.onNodeWithText("横屏").assertExists()
        rule.onNodeWithText("生成的作品会出现在这里").assertDoesNotExist()

        rule.onNodeWithTag("work_info_b", true).performClick()
        rule.onNodeWithText("route preview").assertExists()
        assertTrue(AppState.fromWork)
        assertEquals("b", AppState.workId)
        assertEquals(File(b, WorksStore.HORIZONTAL).path, AppState.outputHorizontal)
    }

    @Test fun renamesThroughLongPressMenuAndRefusesOverLongName() {
        val a = work("a", march5)
        home()
        until(hasTestTag("work_info_a"))
        rule.onNodeWithTag("work_info_a", true).performTouchInput { longClick() }
        rule.onNodeWithText("重命名").performClick()
        rule.onNodeWithTag("work_name_input").performTextReplacement("舞".repeat(31))
        rule.onNodeWithText("名称最多 30 个字符").assertExists()
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithTag("work_name_input").performTextReplacement("  晚课 ")
        rule.onNodeWithText("保存").performClick()
        until(hasTestTag("work_rename_dialog"), present = false)
        until(hasText("晚课"))
        assertEquals("晚课", JSONObject(File(a, WorksStore.META).readText()).getString("customName"))
    }

    @Test fun deletesSelectedWorks() {
        val dirs = listOf(work("a", march5), work("b", march5 + 1))
        AppState.toastMsg = null
        home()
        until(hasTestTag("work_info_b"))
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithTag("work_info_a", true).performClick()
        rule.onNodeWithTag("work_info_b", true).performClick()
        rule.onNodeWithText("删除所选（2）").performScrollTo().performClick()
        until(hasText("生成的作品会出现在这里"))
        assertFalse(dirs.any { it.exists() })
        assertEquals("已删除 2 项", AppState.toastMsg)
    }

    @Test fun importPicksAVideoIntoTheImportRoute() {
        home()
        rule.onNodeWithText("＋ 导入视频").performClick()
        val started = shadowOf(ctx).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("video/*", started.intent.type)
        val picked = Uri.parse("content://media/external/video/media/7")
        shadowOf(ctx).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        rule.onNodeWithText("route import").assertExists()
        assertEquals(picked, AppState.rawVideoUri)
        assertEquals(picked, AppState.videoUri)
    }

    @Test fun chromeOpensRecordSiteMembershipAgreementsAndSettings() {
        home()
        rule.onNodeWithContentDescription("备案号", substring = true).performScrollTo().performClick()
        val view = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://beian.miit.gov.cn", view.dataString)

        rule.onNodeWithContentDescription("会员入口").performScrollTo().performClick()
        assertEquals(MemberPage.PANEL, CommercialStore.get(ctx).memberPage)

        rule.onNodeWithText("协议与隐私说明").performScrollTo().performClick()
        rule.onNodeWithText("用户协议").assertExists()
        rule.onNodeWithText("隐私政策").assertExists()
        Espresso.pressBack()
        rule.onNodeWithText("用户协议").assertDoesNotExist()

        rule.onNodeWithContentDescription("设置").performScrollTo().performClick()
        rule.onNodeWithText("route settings").assertExists()
    }

    @Test fun renameTrimsAndRefusesAndListSkipsFolderWithoutMeta() {
        work("a", march5)
        WorksStore.dir(ctx, "half").mkdirs()
        assertEquals(listOf("a"), WorksStore.list(ctx).map { it.id })
        // 30 graphemes of two code points each fit; a 31st does not, nor does a blank name
        assertTrue(WorksStore.rename(ctx, "a", " ${"👍🏽".repeat(30)} "))
        assertEquals("👍🏽".repeat(30), WorksStore.list(ctx).single().customName)
        assertFalse(WorksStore.rename(ctx, "a", "👍🏽".repeat(31)))
        assertFalse(WorksStore.rename(ctx, "a", "   "))
        assertFalse(WorksStore.rename(ctx, "missing", "名字"))
    }
}
