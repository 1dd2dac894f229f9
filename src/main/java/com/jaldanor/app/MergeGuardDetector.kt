/*
 * Decides whether one detection box has swallowed several dancers by measuring how much of a box
 * lies inside a candidate blob. splitSignal counts current detections that sit mostly inside a
 * given blob. subjectMergedSignalStrict picks the previous-frame subject nearest the camera centre
 * and pairs previous boxes with current ones. When exactly one of the subject and a nearby
 * neighbour loses its match, it tests whether the survivor's current box covers both old boxes.
 * Both checks share the private coverage ratio and the COVERAGE_MIN threshold.
 */
package com.jaldanor.app

import kotlin.math.abs

// 判断检出框是否把多名舞者合并成一个框。
internal object MergeGuardDetector {

    // 拆分信号：对 blob 的框内覆盖率(框∩blob 面积 / 框面积) ≥ COVERAGE_MIN 的检出 ≥2 个 → blob 覆盖了多人
    fun splitSignal(blob: Box, cur: List<Det>): Boolean =
        cur.count { coverage(it.box, blob) >= COVERAGE_MIN } >= 2

    // 模块内暴露覆盖率
    internal fun coverageOf(box: Box, blob: Box): Float = coverage(box, blob)

    /**
     * Coverage is one-sided: the intersection over the first box's area only, not IoU. For
     * example, box (0,0)-(1,1) and blob (0.5,0)-(2,1) give 0.5·1/1 = 0.5, which passes 0.4. The
     * 1e-9 floor keeps a zero-area box from dividing by zero.
     */
    private fun coverage(box: Box, blob: Box): Float {
        val iw = minOf(box.x2, blob.x2) - maxOf(box.x1, blob.x1)
        val ih = minOf(box.y2, blob.y2) - maxOf(box.y1, blob.y1)
        // Without this check, two negative spans would multiply into a positive "overlap" for
        // boxes that are apart.
        if (iw <= 0f || ih <= 0f) return 0f
        return (iw * ih) / maxOf(1e-9f, (box.x2 - box.x1) * (box.y2 - box.y1))
    }

    // 主体(上一帧离镜头中心最近的检出)与邻近舞者中恰有一方在本帧失配时，
    // 若另一方在本帧的配对框同时覆盖二者上一帧的框 → 判为合并
    fun subjectMergedSignalStrict(
        prev: List<Det>, cur: List<Det>, camBox: Box, profile: SceneProfile
    ): Boolean {
        if (prev.isEmpty() || cur.isEmpty()) return false
        // The subject is chosen by horizontal distance only; the strict < keeps the earlier index
        // on ties.
        var main = -1; var mainDist = Float.MAX_VALUE
        prev.forEachIndexed { i, d ->
            val dd = abs(d.box.cx - camBox.cx)
            if (dd < mainDist) { mainDist = dd; main = i }
        }
        // 主体须贴近镜头中心且不在画面边缘
        if (main < 0 || mainDist > 0.03f
            || prev[main].box.cx < EDGE_MARGIN
            || prev[main].box.cx > (1f - EDGE_MARGIN)) return false
        // pairing is indexed by the previous-frame index and holds a current-frame index, or a
        // negative value when unmatched.
        val pairing = FrameAssignment.pair(prev.map { it.box }, cur.map { it.box })
        // 无配对或与配对框连续性低于 holdContinuityMax 视为被吸收
        fun absorbed(i: Int): Boolean =
            pairing[i] < 0 || ContinuitySelector.continuity(cur[pairing[i]].box, prev[i].box) < FeatureFlags.holdContinuityMax
        val mainAbsorbed = absorbed(main)
        for (i in prev.indices) {
            if (i == main || profile.isNonDancer(prev[i].box)) continue
            // Neighbours more than 0.375 horizontally from the subject are too far apart to share
            // one box.
            if (abs(prev[i].box.cx - prev[main].box.cx) > 0.375f) continue
            if (prev[i].box.cx < EDGE_MARGIN
                || prev[i].box.cx > (1f - EDGE_MARGIN)) continue
            // 取未被吸收一方在本帧的配对框作为 blob
            val blob = if (!mainAbsorbed && absorbed(i)) {
                // The subject kept a good match and the neighbour lost it, so the subject's
                // current box is the blob.
                cur[pairing[main]].box
            } else {
                // Here the subject is absorbed or the neighbour is not. Both-absorbed and
                // neither-absorbed skip, so only a one-sided loss (the subject's) takes the
                // neighbour's pair as the blob.
                if (absorbed(i) || !mainAbsorbed) continue
                cur[pairing[i]].box
            }
            // Both old boxes must each lie at least 40% inside the blob before a merge is
            // reported.
            if (coverage(prev[main].box, blob) >= COVERAGE_MIN &&
                coverage(prev[i].box, blob) >= COVERAGE_MIN) return true
        }
        return false
    }

    internal const val COVERAGE_MIN = 0.4f

    internal const val EDGE_MARGIN = 0.12f
}
