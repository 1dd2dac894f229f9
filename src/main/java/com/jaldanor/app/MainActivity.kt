/*
 * On creation the activity shows either an expired-beta screen, whose button calls finishAffinity,
 * or the normal app UI; diagnostic builds also start a background self-test. The self-test reads
 * optional settings from debug/seed.json in the app's external files directory and initializes
 * Detector. If debug/sample.mp4 exists, it may trim the sample, then grabs one frame, picks a
 * subject from detection or from seed coordinates, builds tracks and renders vertical and
 * landscape MP4s. Results go to logcat under the SDBENCH tag and to text and MP4 files next to the
 * sample. Any Throwable from a stage is caught and logged, so it never crashes the app.
 */
package com.jaldanor.app

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 测试版已过期:只显示过期页,点按钮退出
        if (isBetaExpired(this)) {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity, so the button exits instead of returning to an earlier screen.
            setContent { JaldaNorTheme { BetaExpiredScreen { finishAffinity() } } }
        } else {
            // The self-test only starts on this branch, so an expired diagnostic build never runs
            // it.
            setContent { JaldaNorApp() }
            // 诊断构建启动即在后台跑一遍自检
            if (isDiagBuild(this)) runSelfTest()
        }
    }

    /**
     * 调试自检:不依赖任何 UI,在后台线程直接跑「抓帧 → Detector → 真实 buildTrack(s) →
     * 渲染竖屏/横屏 MP4」的链路,并把结果输出到 logcat,方便通过
     *   adb logcat -d | grep SDBENCH
     * 查看。样片和配置都放在 getExternalFilesDir("debug") 目录下。
     */
    private fun runSelfTest() {
        // A plain thread keeps decoding, detection and rendering off the main thread; nothing
        // joins it, so results are only visible in logcat and the debug directory.
        Thread {
            try {
                // 检测后端开关:debug/seed.json 里加 "xnnpack": true 即开启 XNNPACK,false/缺省关闭。
                try {
                    // This inner catch means a missing or malformed seed leaves the flags, style
                    // and XNNPACK switch at whatever values they already had.
                    val ext = getExternalFilesDir("debug")
                    val cfg = File(ext, "seed.json")
                    if (cfg.exists()) {
                        val o = JSONObject(cfg.readText())
                        // optBoolean falls back to false when the key is absent.
                        Detector.useXnnpack = o.optBoolean("xnnpack", false)
                        // 实验开关:从 seed.flags 读取
                        FeatureFlags.loadFrom(o.optJSONObject("flags"))
                        // 自定义风格:从 seed.style 读取
                        CustomStyle.active = StyleConfig.parse(o.optString("style", ""))
                    }
                } catch (_: Throwable) { /* seed 缺失/解析失败 -> 默认关 */ }
                // 把当前开关和风格回显到 logcat
                Log.i("SDBENCH", FeatureFlags.summary())
                // This is logged after the seed block, so a run without a seed still shows the
                // settings in effect.
                Log.i("SDBENCH", "STYLE ${CustomStyle.active.summary()}")
                // Init runs before any detect call below, and it runs even when no sample exists.
                Detector.init(applicationContext)
                // The tier is read from the style just parsed, so this line must follow the seed
                // block.
                VideoRenderer.debugTier = CustomStyle.active.qualityTier

                // 真机调试入口:把样片推到 debug/sample.mp4,不存在则跳过整条链路。
                val ext = getExternalFilesDir("debug")
                val sample = File(ext, "sample.mp4")
                // Without a sample the thread ends here after init, and no files are written.
                if (sample.exists()) {
                    // seed.json 里加 "trim_ms": [起,止] -> 先走 ClipTrimmer.trim 得到剪切后的 mp4,
                    // 成功就用它跑后面的链路,否则回落原样片。
                    var clip = sample
                    // Trimming has its own catch, so a bad trim_ms array or a trimmer error still
                    // continues with the untrimmed sample.
                    try {
                        val seedF = File(sample.parentFile, "seed.json")
                        if (seedF.exists()) {
                            val arr = JSONObject(seedF.readText()).optJSONArray("trim_ms")
                            // Only a two-element array is used: [2000,5000] requests 2000 to 5000
                            // ms, while any other length skips trimming.
                            if (arr != null && arr.length() == 2) {
                                val s0 = arr.getLong(0); val e0 = arr.getLong(1)
                                val trimDir = File(cacheDir, "trim").apply { mkdirs() }
                                // 只保留本次输出:先清掉旧的剪切文件
                                trimDir.listFiles()?.forEach { it.delete() }
                                // The timestamp gives each output a new name, and the clearing
                                // above keeps earlier runs' files from piling up.
                                val out = File(trimDir, "trimmed_${System.currentTimeMillis()}.mp4")
                                val ok = ClipTrimmer.trim(
                                    applicationContext, Uri.fromFile(sample), s0, e0, out)
                                Log.i("SDBENCH",
                                    "TRIM_REPRO ${s0}~${e0}ms ok=$ok out=${out.length()}B")
                                // The clip switches only when trim reports success; otherwise the
                                // output file is ignored even if it exists.
                                if (ok) clip = out
                            }
                        }
                    } catch (_: Throwable) { /* 剪切失败 -> 回落原样片 */ }
                    // From here uri may point at the trimmed file, while every output is still
                    // written next to the original sample.
                    val uri = Uri.fromFile(clip)
                    val t1 = System.currentTimeMillis()
                    // One frame near 1000 ms is taken, with SAMPLE_LONG_SIDE as the size argument;
                    // its elapsed time is logged as a decode benchmark.
                    val f1 = FrameSampler.oneFrameNear(applicationContext, uri, 1000L, SAMPLE_LONG_SIDE)
                    Log.i("SDBENCH", "抓帧耗时 ${System.currentTimeMillis()-t1}ms, f1=${f1?.let{"${it.width}x${it.height}"} ?: "null"}")

                    // A null frame gives an empty list, so best stays null unless the seed
                    // supplies cx and cy.
                    val list = f1?.let { Detector.detect(it) } ?: emptyList()

                    // seed.json 可指定主角替代检测:
                    //   {"cx":0.57,"cy":0.20,"tMs":1000,"only":"horizontal|vertical|combo","cx2":..,"cy2":..}
                    // combo = 同一轨迹一次渲染竖横屏。
                    val seedFile = File(sample.parentFile, "seed.json")
                    val only: String
                    val best: Box?
                    val best2: Box?
                    val sMs: Long
                    // A seed file lacking cx or cy (config keys only) falls back to detection.
                    val o = if (seedFile.exists()) JSONObject(seedFile.readText()) else null
                    if (o != null && o.has("cx") && o.has("cy")) {
                        val sx = o.getDouble("cx").toFloat(); val sy = o.getDouble("cy").toFloat()
                        // tMs defaults to 1000, the same time used for the detection frame.
                        sMs = o.optLong("tMs", 1000L)
                        // An empty value means both orientations are rendered separately.
                        only = o.optString("only", "")
                        Log.i("SDBENCH", "seed override cx=$sx cy=$sy tMs=$sMs only=${only.ifEmpty{"both"}}")
                        best2 = if (o.has("cx2") && o.has("cy2")) {
                            val cx2 = o.getDouble("cx2").toFloat(); val cy2 = o.getDouble("cy2").toFloat()
                            // The second subject gets the same fixed box: cx2=0.40, cy2=0.60 gives
                            // Box(0.38, 0.55, 0.42, 0.65, 1f).
                            val b = Box(cx2 - 0.02f, cy2 - 0.05f, cx2 + 0.02f, cy2 + 0.05f, 1f)
                            Log.i("SDBENCH", "seed2 override cx2=$cx2 cy2=$cy2 multi_subject=${FeatureFlags.multiSubject}")
                            b
                        } else null
                        // A fixed box around the seed point: cx=0.57, cy=0.20 gives Box(0.55,
                        // 0.15, 0.59, 0.25, 1f).
                        best = Box(sx - 0.02f, sy - 0.05f, sx + 0.02f, sy + 0.05f, 1f)
                    } else {
                        // 没种子:取离画面中心最近的检测框当主角
                        best = list.minByOrNull { Math.hypot(it.cx - 0.5, it.cy - 0.5) }
                        // These detection-path defaults mean one subject, both orientations
                        // rendered separately, and 1000 ms passed as the track time.
                        only = ""
                        best2 = null
                        sMs = 1000L
                    }
                    // With no detection and no seed, nothing is tracked or rendered and no report
                    // is written.
                    if (best != null) {
                        Log.i("SDBENCH", "调试主角 seed cx=${"%.2f".format(best.cx)}")
                        // begin is paired with an end call after rendering in both branches below.
                        StallProbe.begin()
                        StallProbe.source = uri
                        // The reset happens on every run, but the probe only runs on diagnostic
                        // builds.
                        DecodeProbe.reset(isDiagBuild(applicationContext))
                        if (isDiagBuild(applicationContext))
                            DecodeProbe.run(applicationContext, uri)
                        // Both flags are set before building and rendering, ahead of the debugLog,
                        // debugVertLog and debugLandLog dumps written below.
                        VideoProcessor.debugLogEnabled = true
                        VideoRenderer.debugPlanEnabled = true
                        // Multi-subject needs both the flag and a seeded second box, because the
                        // detection path always leaves best2 null.
                        val multi = FeatureFlags.multiSubject && best2 != null
                        // 多主角走 buildTracks,单主角走 buildTrack
                        val multiTracks = if (multi)
                            VideoProcessor.buildTracks(applicationContext, uri, listOf(best, best2), sMs)
                        else null
                        // A second track selects the Multi render calls below; clipBoxes holds the
                        // first track, or buildTrack's result on single-subject runs.
                        val bx2 = multiTracks?.getOrNull(1)
                        val clipBoxes = if (multiTracks != null) multiTracks.firstOrNull() ?: emptyList()
                            else VideoProcessor.buildTrack(applicationContext, uri, best, sMs)
                        // Dump failures are swallowed, so a write error never stops rendering.
                        try { File(sample.parentFile, "track_log.txt").writeText(VideoProcessor.debugLog.toString()); Log.i("SDBENCH", "track_log.txt ${VideoProcessor.debugLog.length}B") } catch (_: Throwable) {}
                        if (multi && only == "combo")
                            Log.w("SDBENCH", "multi_subject 暂不支持 combo:横屏会按单主角渲。多主角自测请用 only=horizontal")
                        // combo renders both files in one renderBoth call using clipBoxes only, so
                        // both log lines report the same result.
                        if (only == "combo") {
                            val ok = VideoRenderer.renderBoth(applicationContext, uri, clipBoxes,
                                File(sample.parentFile, "out_vertical.mp4"),
                                File(sample.parentFile, "out_horizontal.mp4"))
                            StallProbe.end()
                            Log.i("SDBENCH", "调试渲染 竖屏 ok=$ok(combo)")
                            Log.i("SDBENCH", "调试渲染 横屏 ok=$ok(combo)")
                            Log.i("SDBENCH", "错误码自检: ${StallProbe.errorCode(0)}")
                            // The log part is the text after the recent-log marker, or empty if
                            // the marker is missing; runCatching keeps a failure here from
                            // skipping the report.
                            runCatching {
                                val payload = StallProbe.copyPayload(0)
                                val logPart = payload.substringAfter("===== 最近日志 =====", "")
                                Log.i("SDBENCH", "复制内容自检: 总长${payload.length}字 日志段${logPart.length}字 行数${logPart.count { it == '\n' }}")
                                Log.i("SDBENCH", "日志段头部: ${logPart.take(200).replace("\n", " | ")}")
                            }
                        } else {
                            val vR: Boolean; val hR: Boolean
                            val ctx = applicationContext
                            // A skipped orientation counts as success, so its log line shows
                            // ok=true with the skipped suffix.
                            if (only == "horizontal") { vR = true } else {
                                vR = if (bx2 != null) VideoRenderer.renderVerticalMulti(ctx, uri, clipBoxes, bx2, File(sample.parentFile, "out_vertical.mp4"))
                                     else VideoRenderer.renderVertical(ctx, uri, clipBoxes, File(sample.parentFile, "out_vertical.mp4"))
                                try { File(sample.parentFile, "vert_plan.txt").writeText(VideoRenderer.debugVertLog.toString()); Log.i("SDBENCH", "vert_plan.txt ${VideoRenderer.debugVertLog.length}B") } catch (_: Throwable) {}
                            }
                            Log.i("SDBENCH", "调试渲染 竖屏 ok=$vR${if (only=="horizontal") "(跳过)" else ""}")
                            hR = if (only == "vertical") true else if (bx2 != null) VideoRenderer.renderLandscapeMulti(ctx, uri, clipBoxes, bx2, File(sample.parentFile, "out_horizontal.mp4"))
                                                 else VideoRenderer.renderLandscape(ctx, uri, clipBoxes, File(sample.parentFile, "out_horizontal.mp4"))
                            Log.i("SDBENCH", "调试渲染 横屏 ok=$hR${if (only=="vertical") "(跳过)" else ""}")
                            // In this branch end follows both renders, so the probe's window
                            // includes the landscape pass.
                            StallProbe.end()
                        }
                        // This dump is written on every path, including combo.
                        try { File(sample.parentFile, "band_dbg.txt").writeText(VideoRenderer.debugLandLog.toString()); Log.i("SDBENCH", "band_dbg.txt ${VideoRenderer.debugLandLog.length}B") } catch (_: Throwable) {}
                        // 生成一份故障报告,便于检查报告内容
                        try {
                            // The report always uses the FAILED scene and error index 0, whatever
                            // the render results, so every run with a subject produces one.
                            val report = TroubleReport.body(
                                TroubleReport.Scene.FAILED,
                                StallProbe.errorCode(0),
                                listOf("(跑批自检,非用户勾选)"),
                                "",
                                StallProbe.fieldsOnly(0, applicationContext),
                                StallProbe.threadDump(),
                                TrackSummary.text,
                                TroubleReport.rawEvidence()
                            )
                            val repFile = File(sample.parentFile, "trouble_report.txt")
                            repFile.writeText(report)
                            Log.i("SDBENCH", "trouble_report.txt ${repFile.length()}B")
                        } catch (_: Throwable) {}
                    }
                }
            } catch (t: Throwable) {
                // An uncaught failure in any stage, including Detector.init or track building,
                // ends the self-test with this single error log.
                Log.e("SDBENCH", "self-test failed", t)
            }
        }.start()
    }
}
