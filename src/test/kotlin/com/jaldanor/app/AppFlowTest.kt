package com.jaldanor.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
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
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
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
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The jobs from the app's start (MainActivity on a fresh install, the commerce stand-in answering), on clips fed
 * to the media shadows (MediaFeed.kt): the main journey; import, analysing and a failing render; the preview.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [VideoRendererTest.SurfaceEncoderShadow::class, RecordingSurfaceTexture::class])
class AppFlowTest {
    private val store = CommerceStandIn.store()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val red = Color.rgb(255, 70, 70)
    private val blue = Color.rgb(70, 200, 255)

    // loading, analysing and saving run off the main thread
    private fun until(m: SemanticsMatcher, present: Boolean = true) = try {
        rule.waitUntil(20_000) { rule.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() == present } } catch (e: Throwable) {
        System.err.println("DUMP " + rule.onAllNodes(hasText("", substring = true), true).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }); throw e }
    private fun shows(text: String) = until(hasText(text))

    /** Home's ＋ 导入视频: the system picker answers with [uri]; the import page opens. */
    private fun import(uri: Uri) {
        rule.onNodeWithText("＋ 导入视频").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.intent.action to picker.intent.type)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        shows("选择片段")
    }

    /** The service Android starts for the generating page's intent, run to its end; gives the texts shown meanwhile. */
    private fun runRender(): Set<String> {
        rule.waitForIdle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(RenderService::class.java.name, intent.component!!.className)
        Robolectric.buildService(RenderService::class.java, intent).create().startCommand(0, 1)
        val shown = mutableSetOf<String>()
        rule.waitUntil(120_000) {
            rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.forEach { shown += it.text }
            RenderService.state.value != RenderService.State.RUNNING
        }
        return shown
    }

    private fun notified() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4202).extras.getString("android.title")

    /** The send intent in the share sheet the app opened last (no mail app is installed here), the file it carries. */
    private fun sent(): Intent {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }
    private fun Intent.file() = getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    /** The uri the app's FileProvider gives [f]. */
    private fun provided(f: File) = FileProvider.getUriForFile(app, "com.jaldanor.app.fileprovider", f)

    @Test fun importGenerateSaveShareThenTheWorkOnHomeThenTheFooterLinks() {
        clearFileProviderCache()
        // 1. the notice, then home: the stand-in offers a newer version, the library is empty
        rule.onNodeWithText("同意并继续").performClick()
        shows("发现新版本 1.1.0")
        rule.onNodeWithText("稍后再说").performClick()
        shows("生成的作品会出现在这里")

        // 2. the picker answers with a 2 s clip: a red dancer standing left, a blue one walking right
        val walk = { t: Long -> 380f + 160f * t / 2000 }
        import(feedDanceClip(app, "dance.mp4", red to { _ -> 150f }, blue to walk))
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
        // while it ran, the page showed the climbing percentage and the stage
        val shown = runRender()
        assertTrue(shown.toString(), shown.any { Regex("[1-9][0-9]?%").matches(it) } && "正在看清画面里的每个人" in shown)
        shows("保存到相册")
        assertEquals("你的直拍视频生成好啦", notified())
        val work = WorksStore.list(app).single()
        assertTrue(work.vertical!!.length() > 0)
        assertEquals("vertical", JSONObject(File(work.dir, WorksStore.META).readText()).getString("effect"))
        assertTrue(WorksStore.diagnostic(app, work.id)!!.contains("结果: 成片"))
        // the blue dancer was followed
        assertTrue(AppState.track.isNotEmpty() && AppState.track.all { abs(it.cx * 640 - walk(it.tMs)) < 30 })
        rule.onNodeWithText("保存到相册").performClick()
        shows("保存成功 · 免费导出还剩 7 次")
        // sharing the same work counts no second export
        rule.onNodeWithText("分享").performClick()
        shows("分享成功")
        assertEquals(provided(work.vertical!!), sent().file())
        assertEquals(7, store.remaining)
        // the notice accepted, WorkManager's sync sends the export's job and takes the stand-in's count
        CommerceStandIn.runQueuedSync()
        assertEquals(emptyList<String>() to 1L, store.quota.pendingBatch() to store.quota.snapshot().remoteUsed)

        // 3. home lists the work; open it, rename it (not past 30 characters), delete it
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
        rule.onNodeWithTag("work_name_input").performTextReplacement("舞".repeat(31))
        rule.onNodeWithText("名称最多 30 个字符").assertExists()
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithTag("work_name_input").performTextReplacement("三人练习")
        rule.onNodeWithText("保存").performClick()
        // the dialog closes once the name is stored; the card then shows it
        until(hasTestTag("work_rename_dialog"), present = false)
        shows("三人练习")
        assertEquals("三人练习", WorksStore.list(app).single().customName)
        // an empty name clears it: the card shows the creation time again
        rule.onNodeWithTag("work_info_${work.id}", true).performTouchInput { longClick() }
        rule.onNodeWithText("重命名").performClick()
        rule.onNodeWithTag("work_name_input").performTextReplacement("")
        rule.onNodeWithText("保存").performClick()
        until(hasTestTag("work_rename_dialog"), present = false)
        shows(SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(work.createdAt)))
        assertEquals(null, WorksStore.list(app).single().customName)
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithTag("work_info_${work.id}", true).performClick()
        rule.onNodeWithText("删除所选（1）").performScrollTo().performClick()
        shows("已删除 1 项")
        shows("生成的作品会出现在这里")
        assertFalse(work.dir.exists())

        // 4. the footer: the record number opens the record site, 开源许可 the licences; the agreements open and close
        // (the crown and the gear run in SettingsTest)
        rule.onNodeWithContentDescription("备案号", substring = true).performScrollTo().performClick()
        assertEquals(Intent.ACTION_VIEW to "https://beian.miit.gov.cn", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })
        rule.onNodeWithText("开源许可").performScrollTo().performClick()
        shows("导出源码包 ZIP")
        rule.onNodeWithText("关闭").performClick()
        until(hasText("导出源码包 ZIP"), present = false)
        rule.onNodeWithText("协议与隐私说明").performScrollTo().performClick()
        shows("用户协议")
        rule.onNodeWithText("隐私政策").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        until(hasText("用户协议"), present = false)
    }

    // a dialog holding a text field never settles in a window wider than 320dp here (Robolectric issue 8460)
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun aWorkOnDiskThenImportRejectsAnalysesNobodyTrimsPicksTwoAndAFailedRenderIsReported() {
        clearFileProviderCache()
        // 1. a work made on disk on an earlier day, with both outputs and no cover.jpg: its card shows the
        // poster frame of its video, its date and the 横屏 tag
        val old = WorksStore.dir(app, "old").apply { mkdirs() }
        val march5 = Calendar.getInstance().apply { set(2026, 2, 5, 14, 7) }.timeInMillis
        File(old, WorksStore.META).writeText(JSONObject().put("createdAt", march5).put("effect", "both").toString())
        listOf(WorksStore.VERTICAL, WorksStore.HORIZONTAL).forEach { File(old, it).writeBytes(ByteArray(64)) }
        ShadowMediaMetadataRetriever.addFrame(File(old, WorksStore.VERTICAL).path, 0L, Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888))
        rule.enterHome()
        until(hasTestTag("work_cover_old"))
        rule.onNodeWithText("3月5日 14:07").assertExists()
        rule.onNodeWithText("横屏").assertExists()

        // 2. an HEVC clip is turned away (this phone decodes AVC only), with its reason and feedback
        val empty = feedDanceClip(app, "empty.mp4")
        val hevc = Uri.fromFile(File(app.cacheDir, "hevc.mp4"))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, hevc), MediaFormat.createVideoFormat("video/hevc", 640, 360), ByteArray(4096))
        import(hevc)
        rule.onNodeWithText("下一步").performClick()
        shows("这段视频处理不了")
        assertTrue(TroubleReport.importReject.startsWith("这台手机解不了这种视频格式"))
        rule.onNodeWithText(TroubleReport.importReject).assertExists()
        rule.onNodeWithText("点此反馈").performClick()
        shows("这个视频哪来的")
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("换个视频").performClick()

        // 3. a clip with nobody in it: each output is chosen, and analysing says so, with feedback and back
        import(empty)
        rule.onNodeWithText("下一步").performClick()
        for ((label, value) in listOf("竖屏直拍" to "vertical", "横屏" to "horizontal", "竖屏 + 横屏" to "both")) {
            shows("选择成片样式")
            rule.onNodeWithText(label).performClick()
            assertEquals(value, AppState.effect)
            shows("没找到可以跟拍的人")
            rule.onNodeWithText("画面里没有认出人物，换一段有人出镜的视频再试试。").assertExists()
            if (value == "vertical") {
                rule.onNodeWithText("点此反馈").performClick()
                shows("卡在哪一步了")
                rule.onNodeWithText("✕").performClick()
            }
            rule.onNodeWithText("返回").performClick()
        }
        shows("选择成片样式")
        rule.onNodeWithContentDescription("返回").performClick()
        shows("选择片段")
        rule.onNodeWithContentDescription("返回").performClick()

        // 4. a 6 s clip of two dancers standing apart, trimmed to 5 s by pulling the end handle to the middle
        // (first off the bar's axis, past the touch slop)
        val pair = arrayOf(red to { _: Long -> 160f }, blue to { _: Long -> 470f })
        val two = Uri.fromFile(File(app.cacheDir, "two.mp4"))
        feedFigures(app, two, 6000, 1000, *pair)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, two), MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(4096) { it.toByte() })
        import(two)
        until(hasTestTag("trimBar"))
        rule.onNodeWithTag("trimBar").performTouchInput {
            down(Offset(width - 6.dp.toPx(), centerY)); moveBy(Offset(0f, -20f)); moveTo(Offset(width / 2f, 0f)); up()
        }
        rule.onNodeWithText("下一步").performClick()
        shows("选择成片样式")
        val clip = File(AppState.videoUri!!.path!!)
        assertEquals(File(app.cacheDir, "trim"), clip.parentFile)
        assertTrue(clip.length() > 0)
        assertEquals(0L to 5_000L, AppState.trimStartMs to AppState.trimEndMs)
        // both dancers picked: a seed each, the seed frame spans both
        feedFigures(app, Uri.fromFile(clip), 5000, 1000, *pair)
        rule.onNodeWithText("竖屏 + 横屏").performClick()
        shows("点选主角")
        val boxes = AppState.analyzeBoxes
        assertEquals(2, boxes.size)
        rule.onNodeWithContentDescription("人物 1").performClick()
        rule.onNodeWithContentDescription("人物 2").performClick()
        rule.onNodeWithText("开始生成").performClick()
        assertEquals(boxes.toSet(), AppState.subjectSeeds!!.toSet())
        assertEquals(boxes.minOf { it.x1 } to boxes.maxOf { it.x2 }, AppState.subjectSeed!!.x1 to AppState.subjectSeed!!.x2)

        // 5. feedback while it generates; the render fails (the stand-in extractor holds no samples of the
        // trimmed file): the reason, and the report sent from there is shared through the FileProvider
        shows("正在生成专属你的直拍视频…")
        rule.onNodeWithText("点此反馈").performClick()
        shows("一直卡着不动")
        rule.onNodeWithText("✕").performClick()
        runRender()
        shows("生成没成功")
        rule.onNodeWithText(RenderService.errorMsg!!).assertExists()
        assertEquals("生成没成功", notified())
        assertEquals(listOf("old"), WorksStore.list(app).map { it.id })
        rule.onNodeWithText("点此反馈").performClick()
        rule.onNodeWithText("换别的视频也失败").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("第二段就停了")
        rule.onNodeWithText("发到我们的邮箱").performScrollTo().performClick()
        val mail = sent()
        assertEquals(provided(TroubleReport.reportFile(app)) to listOf(SupportContact.EMAIL), mail.file() to mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val report = TroubleReport.reportFile(app).readText()
        listOf("错误码: SD-", "JaldaNor 反馈（生成失败）\n用户勾选: 换别的视频也失败\n用户留言: 第二段就停了\n", "阶段: ", "===== 线程栈 =====")
            .forEach { assertTrue(it, it in report) }
    }

    @Test fun previewPlaysEachOutputMakesTheOtherRestylesThenSavingPastTheFreeQuotaOpensMembership() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // a player's prepared callback comes through the main looper
        fun playing(path: String?) = rule.waitForIdle().let { players.any { shadowOf(it).dataSource == DataSource.toDataSource(path) && it.isPlaying } }
        val clip = feedDanceClip(app, "solo.mp4", Color.WHITE to { t -> 200f + 240f * t / 2000 })
        rule.enterHome()
        import(clip)
        rule.onNodeWithText("下一步").performClick()
        shows("选择成片样式")
        rule.onNodeWithText("竖屏直拍").performClick()
        shows("点选主角")
        rule.onNodeWithContentDescription("人物 1").performClick()
        rule.onNodeWithText("开始生成").performClick()
        runRender()
        shows("保存到相册")

        // 1. the vertical output plays; 横屏 makes the landscape one, which then plays in its place
        rule.waitUntil(20_000) { playing(AppState.outputVertical) }
        rule.onNodeWithText("横屏").performClick()
        rule.onNodeWithText("生成横屏 →").performClick()
        rule.waitUntil(60_000) { AppState.outputHorizontal != null }
        rule.waitUntil(20_000) { playing(AppState.outputHorizontal) && !playing(AppState.outputVertical) }
        assertTrue(WorksStore.list(app).single().horizontal!!.length() > 0)

        // 2. 竖屏: 人物大小 → 小 (the rail's buttons in tool order, each beside its title); until it is rendered
        // again, a still of the new style covers the clip: the dark ground (16 grey, the page is 20) cropped to 9:16
        rule.onNodeWithText("竖屏").performClick()
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("人物大小")))[StyleTool.VERTICAL.indexOf(StyleTool.SUBJECT_SIZE)].performClick()
        rule.onNodeWithText("小").performClick()
        rule.onNodeWithText("×").performClick()
        var span: Pair<Int, Int>? = null
        rule.waitUntil(20_000) {
            val px = rule.onNodeWithContentDescription("成片播放").captureToImage().toPixelMap()
            fun ground(x: Int, y: Int) = px[x, y].red in 0.05f..0.07f
            // its width along a row below the rail; its height down a column inside its left edge
            val row = (0 until px.width).filter { ground(it, px.height * 97 / 100) }
            span = row.takeIf { it.size > 100 }?.let { r -> r.size to (0 until px.height).count { ground(r.min() + r.size / 20, it) } }
            span != null
        }
        assertEquals(9f / 16, span!!.first.toFloat() / span!!.second, 0.03f)
        rule.onNodeWithText("重新渲染").performClick()
        shows("✓ 已更新为新效果")
        assertEquals(StyleConfig().with(StyleTool.SUBJECT_SIZE, 0), AppState.renderedStyleV)

        // 3. the free exports spent on 8 other works: saving this one opens the membership panel
        (1..8).forEach { store.finishExport(store.beginExport("other$it"), true) }
        store.refreshQuota()
        rule.onNodeWithText("保存到相册").performClick()
        shows("永久解锁")
    }
}
