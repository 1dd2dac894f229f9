/*
 * Renders the picked video in one orientation and records the result in the works library. When
 * AppState has no track, the subject is tracked first. The video is then rendered into a temporary
 * file and renamed over the output, and saveWork writes the cover, meta and diagnostic. Phase
 * callbacks from PipelineProgress feed PhasePipe and the ProgressBudget when a job spec exists.
 * renderBudget exposes that budget only while a run lasts.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import java.io.File
import org.json.JSONObject

// 生成一个方向的成片：轨迹（还没有就先跟踪主角）→ 渲染进作品文件夹 → 记进作品库（封面、meta、诊断）。
// 生成页（RenderService）与成片页（startRender）共用。

/** 正在跑的这一趟的进度预算（生成页读当前阶段）；没在跑或读不出视频信息时为 null。 */
@Volatile var renderBudget: ProgressBudget? = null
    /**
     * Only renderMode assigns this value: it is set when a run starts and cleared in the finally
     * block.
     */
    private set

/**
 * 渲染 [mode] 方向，输入取 AppState（videoUri、track / 种子），样式取 CustomStyle.active。
 * 成功：AppState.outputVertical/outputHorizontal、renderedStyleV/L 更新，renderStamp 加一；失败：AppState.genError。
 * [fromPreview] 为成片页发起的渲染（只有它走 CodecHog 压预算）。
 */
fun renderMode(ctx: Context, mode: VideoRenderer.Mode, fromPreview: Boolean = false, onProgress: (Float) -> Unit): Boolean {
    // A null videoUri throws here, before any state is touched or the try block is entered.
    val uri = AppState.videoUri!!
    val vertical = mode == VideoRenderer.Mode.VERTICAL
    val style = CustomStyle.active
    val seeds = AppState.subjectSeeds
    // The two-subject path runs only when the flag is on and exactly two seeds were stored.
    val multi = FeatureFlags.multiSubject && seeds != null && seeds.size == 2
    // 进度：各阶段经 PipelineProgress 汇进预算，折成整体进度
    val spec = ProgressBudgetStore.readJobSpec(ctx, uri, if (multi) 2 else 1, if (vertical) "vertical" else "horizontal")
    val budget = spec?.let {
        // 本机存过的校正（版本或设备档不符则不用）
        val rec = ProgressBudgetStore.load(ctx, it.mode)?.takeIf { r -> CorrPolicy.isUsable(r, 16, it.detectClassMs) }
        // Without a usable stored correction, the budget uses FamilyCorr.NEUTRAL and an empty
        // phase map.
        ProgressBudget(it, rec?.corr ?: FamilyCorr.NEUTRAL, ProgressBudgetStore.loadTrackCost(ctx), rec?.phaseCorr.orEmpty())
    }
    val pipe = budget?.let { PhasePipe(it) }
    renderBudget = budget
    PipelineProgress.attach { phase, intra ->
        val now = SystemClock.elapsedRealtime()
        pipe?.onPhase(phase, intra, now)
        // Without a budget, only the render phase reports its own fraction, and every other phase
        // shows 0.
        onProgress(budget?.progress(now) ?: if (phase == Phase.RENDER) intra else 0f)
    }
    StallProbe.begin()
    StallProbe.source = uri
    if (fromPreview && FeatureFlags.hogCodecsN > 0) sourceFormat(ctx, uri)?.let {
        CodecHog.acquire(FeatureFlags.hogCodecsN, it.getString(MediaFormat.KEY_MIME)!!,
            it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT))
    }
    // 新作品：取新 id，文件夹先建好（没有 meta 的文件夹作品库不列）
    val fresh = AppState.workId == null
    // fresh is captured before the id is assigned, so the cleanup in finally can tell this run
    // created the work.
    val id = AppState.workId ?: WorkIdentity.newID().also { AppState.workId = it }
    val dir = WorksStore.dir(ctx, id).apply { mkdirs() }
    try {
        if (AppState.track.isEmpty()) {
            StallProbe.mark("跟踪主体")
            // 选人时间在原片时间轴上，跟踪在裁剪后的工作文件上
            val seedMs = (AppState.pickTimeMs - AppState.trimStartMs).coerceAtLeast(0L)
            if (multi) {
                val tracks = VideoProcessor.buildTracks(ctx, uri, seeds, seedMs)
                AppState.track = tracks.firstOrNull().orEmpty()
                AppState.track2 = tracks.getOrNull(1).orEmpty()
            } else {
                AppState.track = VideoProcessor.buildTrack(ctx, uri, AppState.subjectSeed!!, seedMs)
            }
        }
        val track = AppState.track
        if (track.isEmpty()) {
            AppState.genError = "没能跟住你选的人，换个人物清楚的画面再选一次试试"
            return false
        }
        val track2 = AppState.track2.takeIf { it.isNotEmpty() }
        val out = File(dir, if (vertical) WorksStore.VERTICAL else WorksStore.HORIZONTAL)
        // 先渲到临时文件：重渲时旧成片可能还在播放
        val tmp = File(dir, "rendering_" + out.name)
        // ok needs both a successful render and a successful rename. Otherwise the temporary file
        // is deleted and the existing output is left untouched.
        val ok = when {
            vertical && track2 != null -> VideoRenderer.renderVerticalMulti(ctx, uri, track, track2, tmp)
            vertical -> VideoRenderer.renderVertical(ctx, uri, track, tmp)
            track2 != null -> VideoRenderer.renderLandscapeMulti(ctx, uri, track, track2, tmp)
            else -> VideoRenderer.renderLandscape(ctx, uri, track, tmp)
        } && tmp.renameTo(out)
        if (!ok) {
            tmp.delete()
            AppState.genError = if (StallProbe.aborted) "处理卡住了，请重试" else "视频渲染没有成功，请重试"
            return false
        }
        budget?.let {
            val now = SystemClock.elapsedRealtime()
            it.finish(now)
            // pipe is non-null whenever budget is, because both are built from the same spec.
            ProgressBudgetStore.saveOnSuccess(ctx, it, it.spec.mode, pipe!!.roundDurationsMs(Phase.RENDER, now))
        }
        saveWork(ctx, dir, out)
        if (vertical) { AppState.outputVertical = out.path; AppState.renderedStyleV = style }
        else { AppState.outputHorizontal = out.path; AppState.renderedStyleL = style }
        // Bumping renderStamp makes the result screen reread the video aspect and rebuild its
        // player.
        AppState.renderStamp++
        return true
    } catch (t: Throwable) {
        Log.e("SDBENCH", "生成失败", t)
        StallProbe.anomaly("生成失败: ${t.message}")
        AppState.genError = "生成没有成功，请重试"
        return false
    } finally {
        StallProbe.end()
        if (fromPreview) CodecHog.release()
        PipelineProgress.detach()
        renderBudget = null
        // 一件成片都没出的新作品不留文件夹
        if (fresh && !File(dir, WorksStore.META).isFile) { dir.deleteRecursively(); AppState.workId = null }
    }
}

// 成片记进作品库：封面取成片的一帧（已有则留着），meta 只在新作品时写，诊断每次刷新。
private fun saveWork(ctx: Context, dir: File, out: File) {
    val cover = File(dir, WorksStore.COVER)
    // An existing cover is kept. A missing frame or a failed JPEG write leaves the work without a
    // cover and is not treated as an error.
    if (!cover.isFile) Poster.ensure(out.path)?.let { b ->
        runCatching { cover.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
    }
    val meta = File(dir, WorksStore.META)
    // meta is written only when missing, and its presence is what keeps a new work's folder during
    // the cleanup in finally.
    if (!meta.isFile) meta.writeText(JSONObject().put("createdAt", System.currentTimeMillis())
        .put("effect", AppState.effect).put("customName", "").toString())
    WorkDiagnostic.save(dir, TroubleReport.successfulDiagnostic(ctx))
}

// 源视频轨的格式（给 CodecHog 占同类解码器）
private fun sourceFormat(ctx: Context, uri: android.net.Uri): MediaFormat? {
    val ex = MediaExtractor()
    return try {
        ex.setDataSource(ctx, uri, null)
        ex.videoTrack()?.let { ex.getTrackFormat(it) }
    } catch (_: Exception) {
        null
    } finally {
        ex.release()
    }
}
