/*
 * Samples downscaled frames from a video, runs person detection once over all of them, and then
 * builds one track of anchors per seed box from those shared detections. Data moves from
 * detectAll, which packs times, per-frame detections and near-threshold audits into Detected, to
 * track, which runs the tracker and may add skeleton-guide entries, dead-switch vetoes and crop
 * re-detections before a second tracker run. Progress goes to PipelineProgress in the DETECT and
 * TRACK phases, and StallProbe is marked, touched and checked for abort inside long loops.
 * debugLog is shared state that buildTracks clears before each run.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log

/** 抽帧统一按此长边缩放 */
const val SAMPLE_LONG_SIDE = 720

/** 按源片元数据 + 目标长边算分析帧尺寸 */
fun scaledSize(w: Int, h: Int, longSide: Int): Pair<Int, Int> {
    // Missing or nonpositive metadata falls back to a longSide by longSide square.
    if (w <= 0 || h <= 0) return longSide to longSide
    // The scale is capped at 1, so small sources are never upscaled; 1920×1080 at 720 gives
    // s=0.375, which yields 720×405.
    val s = (longSide.toFloat() / maxOf(w, h)).coerceAtMost(1f)
    return maxOf(2, (w * s).toInt()) to maxOf(2, (h * s).toInt())
}

/** MMR 兜底按时间号逐帧取缩放后位图（守卫三件套 = aborted/touch/onProgress） */
internal fun sampleViaMmr(
    ctx: Context, uri: Uri, sampleMs: Long, maxSamples: Int,
    onProgress: (Float) -> Unit,
): List<Pair<Long, Bitmap>> {
    val frames = mutableListOf<Pair<Long, Bitmap>>()
    val mmr = MediaMetadataRetriever()
    try {
        mmr.setDataSource(ctx, uri)
        val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
        val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
        // A return here still runs the finally block, so the retriever is released.
        if (durMs <= 0 || w <= 0 || h <= 0) return emptyList()
        val (dw, dh) = run {
            // Unlike scaledSize, this scale is not capped at 1, so a 480×360 source gives s=1.5
            // and a requested 720×540.
            val s = SAMPLE_LONG_SIDE.toFloat() / maxOf(w, h)
            (w * s).toInt().coerceAtLeast(2) to (h * s).toInt().coerceAtLeast(2)
        }
        var ts = 0L; var n = 0
        // n counts only frames actually grabbed, so a failed grab advances ts without using up
        // maxSamples.
        while (ts < durMs && n < maxSamples) {
            if (StallProbe.aborted) {
                Log.w("SDBENCH", "MMR 兜底抽帧:总兜底中止"); break
            }
            // ts is in milliseconds; the retriever takes microseconds.
            grabScaledFrame(mmr, ts * 1000L, dw, dh)?.let {
                frames.add(ts to it); n++
            }
            StallProbe.touch()
            // Progress is ts/durMs before ts advances, so the last report stays below 1.
            onProgress(ts.toFloat() / durMs)
            ts += sampleMs
        }
    } catch (e: Throwable) {
        Log.e("SDBENCH", "MMR 兜底抽帧失败", e)
    } finally {
        runCatching { mmr.release() }
    }
    return frames
}

/** MMR 缩放抽帧的平台分支（getScaledFrameAtTime API 27+，低版本退原尺寸）。 */
fun grabScaledFrame(
    r: MediaMetadataRetriever, tUs: Long, dw: Int, dh: Int,
): Bitmap? =
    try {
        // Below API 27 the full-size frame is returned and dw/dh are ignored, so callers can
        // receive frames at original resolution.
        if (Build.VERSION.SDK_INT >= 27)
            r.getScaledFrameAtTime(tUs, MediaMetadataRetriever.OPTION_CLOSEST, dw, dh)
        else r.getFrameAtTime(tUs, MediaMetadataRetriever.OPTION_CLOSEST)
    } catch (e: Throwable) {
        // A null makes sampleViaMmr skip this timestamp.
        null
    }

/**
 * 建轨迹：按进度预算的节拍抽帧 → 逐帧检测建候选（外观直方图 + 低分救援框）→ ReID 补考 →
 * 跟踪第一遍（逐帧快照）→ 骨骼辅锚 / 死切验人 / 局部重检 → 复用场景档案跟第二遍 → 锚点 + 轨迹摘要。
 */
object VideoProcessor {
    @Volatile var debugLogEnabled = false
    /**
     * Plain StringBuilder cleared by buildTracks and appended by detectAll and track.
     */
    val debugLog = StringBuilder()

    /** 一次抽帧检测的结果，多主角共用。 */
    private class Detected(
        val sampleMs: Long, val times: List<Long>, val dets: List<List<Det>>, val audits: List<FrameDetectionAudit>,
    )

    fun buildTrack(ctx: Context, uri: Uri, seed: Box, seedMs: Long): List<Anchor> =
        buildTracks(ctx, uri, listOf(seed), seedMs).firstOrNull() ?: emptyList()

    /** 每个种子一条轨迹（顺序同 [seeds]）；抽帧检测只做一遍。 */
    fun buildTracks(ctx: Context, uri: Uri, seeds: List<Box>, seedMs: Long): List<List<Anchor>> {
        debugLog.setLength(0)
        // Without detections each seed still gets an empty track, so the result size matches
        // seeds.
        val d = detectAll(ctx, uri, seedMs) ?: return seeds.map { emptyList() }
        val summaries = ArrayList<String>()
        // Detection runs once; every seed reuses the same Detected.
        val tracks = seeds.mapIndexed { k, seed -> track(ctx, uri, d, seed, seedMs, k, seeds.size, summaries) }
        if (seeds.size > 1) TrackSummary.recordSubjects(summaries, seeds.size)
        return tracks
    }

    /** 认人抽帧时间表：从 0 起每 [sampleMs] 一帧、至多 [maxSamples] 帧；alignPickFrame 时加入点名时刻（片内才加）。 */
    internal fun timetable(durMs: Long, sampleMs: Long, maxSamples: Int, pickMs: Long): List<Long> {
        // durMs=10000, sampleMs=3000, maxSamples=5 gives 0, 3000, 6000, 9000; 12000 is filtered
        // out.
        val grid = (0 until maxSamples).map { it * sampleMs }.filter { it < durMs }
        // pickMs=4500 gives 0, 3000, 4500, 6000, 9000; distinct removes a pick that falls on the
        // grid.
        return if (FeatureFlags.alignPickFrame && pickMs in 0 until durMs) (grid + pickMs).distinct().sorted() else grid
    }

    /** 片长：预算用的 JobSpec 读不出时退 MMR 元数据。 */
    private fun durationMs(ctx: Context, uri: Uri): Long =
        ProgressBudgetStore.readJobSpec(ctx, uri, 1, null)?.durMs ?: runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, uri)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally { mmr.release() }
        }.getOrNull() ?: 0L

    /**
     * Row-major ARGB copy, kept so histograms can be computed after the bitmap is recycled.
     */
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    /**
     * Histograms are read at b in the frame's pixels, while the Det is placed at [at]; cropPass
     * passes the global box as [at].
     */
    private fun det(px: IntArray, w: Int, h: Int, b: Box, origin: DetOrigin, at: Box = b) =
        Det(at, AppearanceHist.compute(px, w, h, b), AppearanceHist.computeParts(px, w, h, b), origin)

    /** DETECT：抽帧占前 VP_SAMPLE_EDGE 段进度，逐帧检测占其余。 */
    private fun detectAll(ctx: Context, uri: Uri, seedMs: Long): Detected? {
        StallProbe.mark("建轨迹:抽帧")
        PipelineProgress.report(Phase.DETECT, 0f)
        Detector.init(ctx)
        val durMs = durationMs(ctx, uri)
        val classMs = ProgressBudgetStore.detectClassMs(ctx)
        val sampleMs = ProgressBudgetSpec.sampleMs(durMs, classMs)
        val want = timetable(durMs, sampleMs, ProgressBudgetSpec.maxSamples(durMs, classMs), seedMs)
        if (want.isEmpty()) { Log.w("SDBENCH", "建轨迹:读不出片长"); return null }
        val edge = ProgressBudget.VP_SAMPLE_EDGE
        // This count is compared after sampling to infer whether FrameSampler created decoders.
        val codecs = StallProbe.codecsCreated
        val frames = FrameSampler.sample(ctx, uri, sampleMs, SAMPLE_LONG_SIDE, want.size, want) { f ->
            PipelineProgress.report(Phase.DETECT, edge * f)
        }
        TrackSummary.trackFrameVia = if (StallProbe.codecsCreated > codecs) "MediaCodec" else "MMR"
        val dets = ArrayList<List<Det>>(frames.size)
        val audits = ArrayList<FrameDetectionAudit>(frames.size)
        for ((k, f) in frames.withIndex()) {
            val bmp = f.second
            // After an abort the loop continues only to recycle the remaining bitmaps.
            if (StallProbe.aborted) { bmp.recycle(); continue }
            if (k % 10 == 0) StallProbe.mark("建轨迹:检测中(${k + 1}/${frames.size}帧)")
            var audit: DetectionAudit? = null
            val boxes = Detector.detect(bmp, 0.5f) { audit = it }
            val w = bmp.width; val h = bmp.height
            // Pixels are copied before recycle because det needs them afterwards.
            val px = pixels(bmp)
            bmp.recycle()
            dets += boxes.map { det(px, w, h, it, DetOrigin.DETECTOR) }
            // 阈值下 0.2 内的落选框进审计；分数够救援线的带上直方图当低分救援候选
            val near = audit?.nearThresholdRejected.orEmpty()
            // Rescue candidates must reach LOWCONF_SCORE_FLOOR and have a histogram.
            audits += FrameDetectionAudit(near.size, near, near.filter { it.score >= MotionContinuityParams.LOWCONF_SCORE_FLOOR }
                .map { det(px, w, h, it, DetOrigin.LOW_CONF_RESCUE) }.filter { it.hist != null })
            // With edge=0.3, frame 5 of 10 reports 0.3+0.7×0.5=0.65.
            PipelineProgress.report(Phase.DETECT, edge + (1f - edge) * (k + 1) / frames.size)
        }
        if (StallProbe.aborted || dets.isEmpty()) return null
        if (debugLogEnabled) debugLog.append("== VideoProcessor 抽帧 ${dets.size}/${want.size} sampleMs=$sampleMs durMs=$durMs " +
            "pickT=$seedMs 取图路=${TrackSummary.trackFrameVia} 检测均耗时${"%.1f".format(Detector.avgDetectMs)}ms ==\n")
        // Times come from the returned frames, not from want, so indices line up with dets and
        // audits.
        return Detected(sampleMs, frames.map { it.first }, dets, audits)
    }

    /** 一个主角：ReID 补考 → 第一遍 → 第二遍助手 → （有新输入时）第二遍 → 锚点与摘要。 */
    private fun track(
        ctx: Context, uri: Uri, d: Detected, seed: Box, seedMs: Long, k: Int, total: Int, summaries: MutableList<String>,
    ): List<Anchor> {
        val times = d.times; val n = times.size
        // The prepass output replaces dets, and both tracker runs see that list.
        var dets = ReidPrepass.enrich(ctx, uri, d.sampleMs, times, d.dets, d.audits, seed, seedMs)
        StallProbe.mark("建轨迹:跟踪(主角${k + 1}/$total)")
        PipelineProgress.report(Phase.TRACK, 0f)
        // A null array skips the helper passes and marks every tracked frame 'N' in the summary.
        var snaps = if (FeatureFlags.cropRedetect || FeatureFlags.skelGuidedSampling) arrayOfNulls<ContinuousSubjectTrackerV2.FrameTrackSnapshot>(n) else null
        TrackerInputRecorder.record(ctx, 0, -1, times, dets, seed, seedMs, d.audits, null, null)
        var log = StringBuilder()
        var r = ContinuousSubjectTrackerV2.run(times, dets, seed, seedMs, log, debugLogEnabled, d.audits, snapshotOut = snaps)
        PipelineProgress.report(Phase.TRACK, 0.4f)
        var helpers = ""
        // skeletonPass dereferences seedDet with !!, so it runs only when the first pass found
        // one.
        if (snaps != null && r.seedDet != null) {
            val (entries, rows) = skeletonPass(ctx, uri, d.sampleMs, times, dets, r, snaps)
            PipelineProgress.report(Phase.TRACK, 0.6f)
            // cropPass returns the same instance when it adds nothing, which the !== check below
            // relies on.
            val cropped = if (FeatureFlags.cropRedetect) cropPass(ctx, uri, times, dets, snaps) else dets
            PipelineProgress.report(Phase.TRACK, 0.8f)
            val guide = SkeletonGuide.Guide(entries)
            val veto = ContinuousSubjectTrackerV2.DeadSwitchVeto(rows)
            // The second run happens only if a guide entry, a veto or a crop-added box exists.
            val again = guide.entries > 0 || veto.entries > 0 || cropped !== dets
            helpers = " 骨骼辅锚 ${guide.entries}/${entries.size} 死切否决 ${veto.entries} 局部重检 +" +
                (cropped.sumOf { it.size } - dets.sumOf { it.size }) + if (again) " → 第二遍" else ""
            // 有新输入才跑第二遍（复用第一遍的场景档案）
            if (again) {
                dets = cropped
                TrackerInputRecorder.record(ctx, 1, if (FeatureFlags.reuseSceneProfile) 0 else -1, times, dets, seed, seedMs,
                    d.audits, entries, rows)
                // Fresh snapshots and log make the summary reflect only the second run.
                snaps = arrayOfNulls(n)
                log = StringBuilder()
                r = ContinuousSubjectTrackerV2.run(times, dets, seed, seedMs, log, debugLogEnabled, d.audits, r.profile, snaps, guide, veto)
            }
        }
        PipelineProgress.report(Phase.TRACK, 1f)
        if (debugLogEnabled) debugLog.append("== VideoProcessor 主角${k + 1}/$total seedCx=${"%.3f".format(seed.cx)}$helpers ==\n").append(log)

        val anchors = ArrayList<Anchor>()
        // Frames without a box repeat the last anchor position, starting from the seed center.
        val cx = FloatArray(n); val cy = FloatArray(n)
        var last = floatArrayOf(seed.cx, seed.cy)
        for (i in 0 until n) {
            r.boxes[i]?.let { b ->
                val a = anchorOf(times[i], b, dets[i].any { it.box === b })
                anchors += a; last = floatArrayOf(a.cx, a.cy)
            }
            cx[i] = last[0]; cy[i] = last[1]
        }
        // 摘要 mode：A 锚点帧 / X 无框 / H 保持 / S 强跟 / F 安全跟 / N 无快照
        val mode = CharArray(n) { i ->
            val s = snaps?.get(i)
            // Checks run in priority order, so the anchor frame is 'A' even when its snapshot is
            // null.
            when {
                i == r.anchorIdx -> 'A'
                r.boxes[i] == null -> 'X'
                s == null -> 'N'
                s.candidateNull -> 'H'
                s.mode == ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW -> 'S'
                else -> 'F'
            }
        }
        val note = if (r.seedDet == null) "点名帧附近找不到种子对应的检测框,未建轨迹" else ""
        val tMs = times.toLongArray()
        // A single seed is recorded directly; multiple seeds render text that buildTracks passes
        // to recordSubjects.
        if (total == 1) TrackSummary.record(seed.cx, seed.cy, seedMs, tMs, cx, cy, mode, snaps == null, note)
        else summaries += TrackSummary.render(seed.cx, seed.cy, seedMs, tMs, cx, cy, mode, snaps == null, note)
        return anchors
    }

    /** 框夹进画面后转成锚点；[real] = 这一帧的真实检测框（非代位/保持框）。 */
    private fun anchorOf(tMs: Long, b: Box, real: Boolean): Anchor {
        // x2 is clamped to at least x1, so the width is never negative; x1=-0.1, x2=0.3 gives
        // center 0.15 and width 0.3.
        val x1 = b.x1.coerceIn(0f, 1f); val x2 = b.x2.coerceIn(x1, 1f)
        val y1 = b.y1.coerceIn(0f, 1f); val y2 = b.y2.coerceIn(y1, 1f)
        return Anchor(tMs, (x1 + x2) / 2, (y1 + y2) / 2, x2 - x1, y2 - y1, listOf(Box(x1, y1, x2, y2, b.score)), listOf(real))
    }

    /**
     * 骨骼辅锚（skelGuidedSampling）：锚点帧的主角框建骨骼档案，第一遍里证据不足的帧上比对主框与旁人，过关的进守门表。
     * 死切验人（deadSwitchVerify）：判死召回提名的框骨骼比不上档案 ⇒ 该帧否决这个位置。
     */
    private fun skeletonPass(
        ctx: Context, uri: Uri, sampleMs: Long, times: List<Long>, dets: List<List<Det>>,
        r: ContinuousSubjectTrackerV2.TrackRunResult, snaps: Array<ContinuousSubjectTrackerV2.FrameTrackSnapshot?>,
    ): Pair<Map<Long, SkeletonGuide.Entry>, Map<Long, List<FloatArray>>> {
        // Insertion-ordered maps keyed by frame time.
        val entries = LinkedHashMap<Long, SkeletonGuide.Entry>()
        val rows = LinkedHashMap<Long, MutableList<FloatArray>>()
        val targets = if (FeatureFlags.skelGuidedSampling) SkeletonGuide.selectTargets(snaps) else emptyList()
        val dead = if (FeatureFlags.deadSwitchVerify) snaps.indices.filter { snaps[it]?.deadNomBox != null } else emptyList()
        if (targets.isEmpty() && dead.isEmpty()) return entries to rows
        StallProbe.mark("建轨迹:骨骼辅锚(${targets.size}+${dead.size}帧)")
        val t0 = SystemClock.elapsedRealtime()
        PoseEstimator.init(ctx)
        // The anchor frame comes first so the archive is built from it, and drop(1) below skips
        // it; distinct keeps a frame that is both a target and dead only once.
        val order = (listOf(r.anchorIdx) + targets + dead).distinct()
        val frames = FrameSampler.sample(ctx, uri, sampleMs, SAMPLE_LONG_SIDE, order.size, order.map { times[it] }) {}.toMap()
        try {
            // Box coordinates are scaled by the bitmap size into pixels.
            fun kp(bmp: Bitmap, b: Box) = PoseEstimator.keypointsAt(bmp, b.x1 * bmp.width, b.y1 * bmp.height, b.x2 * bmp.width, b.y2 * bmp.height)
            val a = frames[times[r.anchorIdx]] ?: return entries to rows
            val archive = kp(a, r.seedDet!!.box)?.let { SkeletonGuide.buildArchive(pixels(a), a.width, a.height, it) }
                ?: return entries to rows
            for (i in order.drop(1)) {
                // Stops when the time budget runs out or on abort, keeping the entries found so
                // far.
                if (SystemClock.elapsedRealtime() - t0 > SkeletonGuide.BUDGET_MS || StallProbe.aborted) break
                val bmp = frames[times[i]] ?: continue
                val px = pixels(bmp)
                fun sim(b: Box) = kp(bmp, b)?.let { SkeletonGuide.skelSimOf(px, bmp.width, bmp.height, it, archive) }
                val s = snaps[i]!!
                val p = s.primaryBox
                if (p != null && i in targets) {
                    // Best similarity among the other detections, or 0 when none gives keypoints.
                    val maxOther = dets[i].filter { it.box !== p }.mapNotNull { sim(it.box) }.maxOrNull() ?: 0f
                    SkeletonGuide.judge(p, sim(p), maxOther)?.let { entries[times[i]] = it }
                }
                val nom = s.deadNomBox
                // A nominated box scoring below STRONG_SIM is vetoed as (center x, bottom y,
                // width); a null similarity adds no veto.
                if (nom != null && i in dead) sim(nom)?.takeIf { it < SkeletonGuide.STRONG_SIM }?.let {
                    rows.getOrPut(times[i]) { ArrayList() } += floatArrayOf(nom.cx, nom.y2, nom.x2 - nom.x1)
                }
                StallProbe.touch()
            }
        } finally {
            // Every sampled bitmap is recycled, including on the early returns above.
            frames.values.forEach { it.recycle() }
        }
        return entries to rows
    }

    /**
     * 局部重检：第一遍跟丢（无可信候选）或连续性刚断开（cropOnBrokenContinuity）的帧，围绕丢失锚点裁一块再检一遍，
     * 该帧没有的人补进候选（CROP_DETECTOR）。没有补进任何框时原样返回 [dets]。
     */
    private fun cropPass(
        ctx: Context, uri: Uri, times: List<Long>, dets: List<List<Det>>,
        snaps: Array<ContinuousSubjectTrackerV2.FrameTrackSnapshot?>,
    ): List<List<Det>> {
        val reqs = snaps.indices.mapNotNull { i ->
            val s = snaps[i] ?: return@mapNotNull null
            // Only frames with no candidate, or with continuity just broken when that flag is on,
            // get a crop.
            if (!s.candidateNull && !(FeatureFlags.cropOnBrokenContinuity && s.continuityJustBroke)) return@mapNotNull null
            LocalCropRedetect.cropRequest(i, times[i], s, FeatureFlags.cropHalfExtra).takeUnless { LocalCropRedetect.isDegenerate(it) }
        }
        if (reqs.isEmpty()) return dets
        StallProbe.mark("建轨迹:局部重检(${reqs.size}帧)")
        // Shallow copy; inner lists are replaced with new lists, never mutated.
        val out = dets.toMutableList()
        var added = 0
        for ((c, bmp) in FrameSampler.crops(ctx, uri, reqs)) {
            val px = pixels(bmp)
            for (b in Detector.detect(bmp, 0.5f)) {
                // Histograms come from crop pixels at the crop-local box, and the Det is placed at
                // the global box.
                val cand = det(px, bmp.width, bmp.height, b, DetOrigin.CROP_DETECTOR, LocalCropRedetect.toGlobal(b, c))
                // The check runs against out, so a second crop hit on the same person in one frame
                // is also rejected.
                if (cand.hist != null && LocalCropRedetect.findSamePerson(out[c.frameIdx], cand) == null) {
                    out[c.frameIdx] = out[c.frameIdx] + cand; added++
                }
            }
            bmp.recycle()
            StallProbe.touch()
        }
        // The identity of dets is kept when nothing was added.
        return if (added > 0) out else dets
    }
}
