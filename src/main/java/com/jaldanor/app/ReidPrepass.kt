/*
 * Adds ReID embeddings to per-frame detections in three passes. First, one tracker run marks which
 * Det objects want an embedding and finds the anchor frame. Next, source frames at those times are
 * re-sampled and the marked boxes are embedded. Last, the detection lists are rebuilt with the
 * embeddings attached. A feature flag and a device check can switch the whole step off, and any
 * exception leaves the input unchanged. Progress runs from 0 to 0.6 during sampling and from 0.6
 * to 1 during embedding.
 */
package com.jaldanor.app

import android.content.Context
import android.net.Uri
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

/**
 * ReID 补考:先跑一遍跟踪得到点名帧锚点与需要补嵌入的候选框,
 * 按这些帧的时间重抽原片帧,为候选框补 ReID 嵌入。
 */
object ReidPrepass {

    /**
     * 机型门控:tonemap 未生效或 HDR 下撤过 tonemap 请求,且跟踪输入未转换时,
     * 认人吃到的是未转换 HDR,整条补考关闭。
     */
    private fun retakeDisabledByDevice(): Boolean =
        (StallProbe.tonemapOut.startsWith("❌未生效") || StallProbe.toneMapDroppedOnHdr)
            && !StallProbe.trackInputConverted

    /**
     * 对 [dets] 做补考富化。任何失败原样返回 [dets]。
     */
    fun enrich(
        ctx: Context, uri: Uri, sampleMs: Long, times: List<Long>, dets: List<List<Det>>,
        audits: List<FrameDetectionAudit>, seed: Box, pickTimeMs: Long
    ): List<List<Det>> {
        if (!FeatureFlags.reidRetake) return dets
        // The device check applies only when its own flag is on.
        if (FeatureFlags.reidDeviceGate && retakeDisabledByDevice()) {
            android.util.Log.w("SDBENCH", "REID 机型门控:认人吃的是未转换 HDR(tonemapOut=" +
                StallProbe.tonemapOut + " 我方撤过请求=" + StallProbe.toneMapDroppedOnHdr + "),认人吃的是未转换 HDR" +
                " ⇒ 整条补考关闭,退回改动前行为")
            if (VideoProcessor.debugLogEnabled) VideoProcessor.debugLog.append(
                "REID_DEVICE_GATE 关闭补考 tonemapOut=" + StallProbe.tonemapOut +
                " droppedOnHdr=" + StallProbe.toneMapDroppedOnHdr + "\n")
            return dets
        }
        // `runCatching` also covers failures in model loading and frame sampling, so callers
        // always get a usable list.
        return runCatching { doEnrich(ctx, uri, sampleMs, times, dets, audits, seed, pickTimeMs) }
            .onFailure { android.util.Log.w("SDBENCH", "REID_PREPASS 失败,退回无补考: ${it.message}") }
            .getOrDefault(dets)
    }

    private fun doEnrich(
        ctx: Context, uri: Uri, sampleMs: Long, times: List<Long>, dets: List<List<Det>>,
        audits: List<FrameDetectionAudit>, seed: Box, pickTimeMs: Long
    ): List<List<Det>> {
        val t0 = System.currentTimeMillis()
        // 第 1 趟:跑一遍跟踪,得到点名帧锚点与需补嵌入的框(按对象身份收集)
        val roi = Collections.newSetFromMap(IdentityHashMap<Det, Boolean>())
        ContinuousSubjectTrackerV2.reidWanted = roi
        val parsed = try {
            // The tracker fills `roi` through the static `reidWanted` hook. The `finally` clears
            // that hook even on failure, so later tracker runs do not keep collecting.
            ContinuousSubjectTrackerV2.run(times, dets, seed, pickTimeMs, StringBuilder(), false, audits)
        } finally {
            ContinuousSubjectTrackerV2.reidWanted = null
        }
        val anchorFrame = parsed.anchorIdx
        if (anchorFrame < 0) {
            android.util.Log.i("SDBENCH", "REID_PREPASS 未定位到点名帧,跳过")
            return dets
        }
        // ROI 框按帧归位(identity 匹配);锚帧的候选名单一起补跑
        val wantByFrame = HashMap<Int, MutableList<Int>>()
        for (f in dets.indices) {
            val row = dets[f]
            // Stores row indices rather than Det objects so that the third pass can replace
            // entries in place.
            for (i in row.indices) if (roi.contains(row[i])) {
                wantByFrame.getOrPut(f) { mutableListOf() }.add(i)
            }
        }
        // Every box in the anchor frame is embedded, which overrides any subset the tracker marked
        // there.
        wantByFrame[anchorFrame] = dets[anchorFrame].indices.toMutableList()
        if (wantByFrame.isEmpty()) return dets
        val frameSet = wantByFrame.keys.sorted()

        // 第 2 趟:精确定位重抽,只对 ROI 框补嵌入
        ReidFeature.init(ctx)
        if (!ReidFeature.ready()) return dets
        // Frames are requested at the sorted frame indices' timestamps. The sampler's fraction is
        // scaled into the first 60% of the REID phase.
        val grabbed = FrameSampler.sample(
            ctx, uri, sampleMs, SAMPLE_LONG_SIDE,
            frameSet.size, frameSet.map { times[it] }
        ) { f -> PipelineProgress.report(Phase.REID, f * 0.6f) }

        val embMap = HashMap<Int, HashMap<Int, FloatArray>>()
        var embedded = 0
        // Coercing to 1 avoids dividing by zero when nothing was grabbed.
        val totalGrab = grabbed.size.coerceAtLeast(1)
        var gi = 0
        for ((ms, bmp) in grabbed) {
            gi++
            PipelineProgress.report(Phase.REID, 0.6f + (1f - 0.6f) * gi / totalGrab)
            if (gi % 10 == 0) StallProbe.mark("建轨迹:ReID补考中($gi/${totalGrab}帧)")
            // 重抽帧映射到最近的原片帧,取它的 ROI 框
            val fi = times.indices.minByOrNull { abs(times[it] - ms) } ?: continue
            // Frames with no wanted boxes are recycled at once so their bitmap memory is freed.
            val wanted = wantByFrame[fi] ?: run { bmp.recycle(); continue }
            val w = bmp.width
            val h = bmp.height
            val arr = IntArray(w * h)
            bmp.getPixels(arr, 0, w, 0, 0, w, h)
            // Pixels have already been copied, so the bitmap is released before the slower
            // inference.
            bmp.recycle()
            val boxes = wanted.map { dets[fi][it].box }
            val embs = ReidFeature.embed(arr, w, h, boxes)
            val frameEmb = embMap.getOrPut(fi) { HashMap() }
            for (k in wanted.indices) {
                val e = embs[k]
                // Null results for boxes too small to crop leave those detections without an
                // embedding.
                if (e != null) { frameEmb[wanted[k]] = e; embedded++ }
            }
        }
        if (embMap.isEmpty()) return dets

        // 第 3 趟:把嵌入装配到对应的框上
        val enriched = ArrayList<List<Det>>(dets.size)
        for (f in dets.indices) {
            val fe = embMap[f]
            // Rows with no embeddings keep the original list object.
            if (fe == null) {
                enriched.add(dets[f])
                continue
            }
            val row = ArrayList<Det>(dets[f].size)
            for (i in dets[f].indices) {
                val e = fe[i]
                // Copies box, hist, parts and origin into a new Det and adds the embedding,
                // leaving the input Det untouched.
                row.add(if (e != null) Det(dets[f][i].box, dets[f][i].hist, dets[f][i].parts, dets[f][i].origin, e) else dets[f][i])
            }
            enriched.add(row)
        }
        val totalMs = System.currentTimeMillis() - t0
        android.util.Log.i(
            "SDBENCH",
            "REID_PREPASS 帧${embMap.size} 框$embedded 推理均耗时${"%.1f".format(ReidFeature.avgReidMs)}ms 总${totalMs}ms"
        )
        if (VideoProcessor.debugLogEnabled) VideoProcessor.debugLog.append(
            "REID_PREPASS frames=${embMap.size} boxes=$embedded avgMs=${"%.1f".format(ReidFeature.avgReidMs)} totalMs=$totalMs\n"
        )
        return enriched
    }
}
