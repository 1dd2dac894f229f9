package com.jaldanor.app

import android.content.Context
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource

private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
private val xA = { t: Long -> 120f + 200f * t / 2000 }
private val xB = { t: Long -> 520f - 60f * t / 2000 }

/** A 2 s 640x360 clip: two white figures, A walking right from x 120, B at x 520 walking slowly left. */
private fun feedSample(uri: Uri) {
    feedFigures(ctx, uri, 2000, 50, Color.WHITE to xA, Color.WHITE to xB)
    feedRenderClip(ctx, uri)
}

/**
 * The diagnostic self-test: debug/seed.json and debug/sample.mp4 in the app's external files → the files it writes
 * beside them. Diagnostic builds (diag_build) start it from MainActivity.onCreate; the shipped build is not one, so
 * the test starts the private runSelfTest on a launched MainActivity and waits for its thread.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VideoRendererTest.SurfaceEncoderShadow::class, RecordingSurfaceTexture::class, SelfTestTest.TrimFeed::class])
class SelfTestTest {
    /** Robolectric's muxer; a trim's output is fed to the shadows as the sample was (the trim keeps all 2 s). */
    @Implements(MediaMuxer::class)
    class TrimFeed : ShadowMediaMuxer() {
        @Implementation override fun __constructor__(path: String, format: Int) {
            super.__constructor__(path, format)
            if (File(path).parentFile!!.name == "trim") feedSample(Uri.fromFile(File(path)))
        }
    }

    private val debug = ctx.getExternalFilesDir("debug")!!

    private fun selfTest(seed: String): Map<String, String> {
        File(debug, "seed.json").writeText(seed)
        feedSample(Uri.fromFile(File(debug, "sample.mp4").apply { writeBytes(ByteArray(1)) }))
        var started = emptySet<Thread>()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity { a ->
                val before = Thread.getAllStackTraces().keys
                MainActivity::class.java.getDeclaredMethod("runSelfTest").apply { isAccessible = true }.invoke(a)
                started = Thread.getAllStackTraces().keys - before
            }
            started.forEach { it.join(180_000) }
        }
        return debug.listFiles()!!.filter { it.name.endsWith(".txt") }.associate { it.name to it.readText() }
    }

    /** Plan rows (one per output frame at 10 fps) keep [key]'s centre on dancer A, not B. */
    private fun assertFollowsA(plan: String?, key: String) {
        val rows = plan!!.lines().filter { it.startsWith("f=") }
        assertEquals(plan, 20, rows.size)
        for (r in rows) Regex("t=(\\d+) $key=([0-9.]+)").find(r)!!.groupValues
            .let { assertEquals(r, xA(it[1].toLong()) / 640, it[2].toFloat(), 0.04f) }
    }

    @Test fun seededSampleGivesTrackLogPlansAndTroubleReport() {
        val out = selfTest("""{"cx":${xA(500) / 640},"cy":0.5,"tMs":500}""")
        assertTrue(File(debug, "out_vertical.mp4").length() > 0 && File(debug, "out_horizontal.mp4").length() > 0)
        val log = out["track_log.txt"]!!
        assertTrue(log, log.startsWith("== VideoProcessor 抽帧 8/8 sampleMs=250 durMs=2000 pickT=500"))
        assertTrue(log, "== VideoProcessor 主角1/1 seedCx=0.266" in log && "STRONG_FOLLOW" in log)
        assertFollowsA(out["vert_plan.txt"], "subj")
        assertFollowsA(out["band_dbg.txt"], "spot")
        val report = out["trouble_report.txt"]!!
        assertTrue(report, report.startsWith("错误码: SD-N0-C"))
        // not a diagnostic build: the raw evidence says the decode probe was off
        listOf("JaldaNor 反馈（生成失败）\n用户勾选: (跑批自检,非用户勾选)\n\n包版本: 1.0.0\n", "结果: 未完成 · 进度 0%",
            "阶段: 横屏渲染", "源: sample.mp4", "===== 认人摘要 =====\n种子 cx=0.266 cy=0.500 t=500\n采样 8 帧",
            "===== 线程栈 =====\n", "===== 解码取证探针 =====\n(非诊断包,未启用)\n\n===== 异常事件(共 0 条) =====\n(无)")
            .forEach { assertTrue(it, it in report) }
    }

    @Test fun trimmedComboRendersBothFromTheTrimmedClipAndReadsBackTheRecentLog() {
        val out = selfTest("""{"cx":${xA(500) / 640},"cy":0.5,"tMs":500,"trim_ms":[0,2000],"only":"combo"}""")
        val trimmed = File(ctx.cacheDir, "trim").listFiles()!!.single()
        assertTrue("源: ${trimmed.name}" in out["trouble_report.txt"]!!)
        assertTrue(File(debug, "out_vertical.mp4").length() > 0 && File(debug, "out_horizontal.mp4").length() > 0)
        assertFollowsA(out["band_dbg.txt"], "spot")
        val logs = ShadowLog.getLogsForTag("SDBENCH").map { it.msg }
        assertTrue("TRIM_REPRO 0~2000ms ok=true out=${trimmed.length()}B" in logs)
        // the self-test reads the stages marked this run back from the copy payload's recent-log section
        val head = logs.single { it.startsWith("日志段头部: ") }
        assertTrue(head, listOf("建轨迹:抽帧", "建轨迹:跟踪(主角1/1)", "竖屏+横屏渲染准备", "竖屏+横屏渲染 |").all { "s $it" in head })
    }

    @Test fun decodeProbeListsTracksDecodersAndTrialDecode() {
        val clip = Uri.fromFile(File(ctx.cacheDir, "probe.mp4")).also { feedRenderClip(ctx, it) }
        addDecoder("c2.qti.avc.decoder", MediaFormat.createVideoFormat("video/avc", 640, 360))
        val audio = Uri.fromFile(File(ctx.cacheDir, "audio.m4a"))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, audio), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(100))
        DecodeProbe.reset(true)
        DecodeProbe.run(ctx, clip)
        val r = DecodeProbe.report
        assertTrue(r, r.startsWith("轨道0: {") && "mime=video/avc" in r)
        assertTrue(r, "\n备选解码器: c2.qti.avc.decoder\n软解: (无)\n默认解码器: " in r && r.endsWith("\n试解: 5/5 帧 首帧 0ms"))
        DecodeProbe.run(ctx, audio)
        assertTrue(DecodeProbe.report, DecodeProbe.report.endsWith("mime=audio/mp4a-latm, channel-count=2}\n无视频轨"))
    }
}
