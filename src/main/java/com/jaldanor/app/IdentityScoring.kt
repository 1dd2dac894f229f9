/*
 * Scores how well a detection matches the tracked subject and reduces failures to a single reason.
 * subjSim compares jersey histograms and may raise the score with a ReID descriptor. It adds
 * detections that lack a descriptor to the shared reidWanted collection. reidSeparation compares
 * the subject match against one roster member. dedupNearDuplicates thins overlapping boxes,
 * neighborsOf finds the nearest usable box on each side, and neighborSupportOf compares those with
 * the neighbors remembered in the anchors.
 */
package com.jaldanor.app

import kotlin.math.abs

// ═══ 身份相似度（subjSim）+ 失败主因聚合 + 检测去重 + 同侧邻居支持 ═══
val REASON_PRIORITY = listOf("subject_merged", "size_mismatch", "occluder_conflict", "roster_veto", "part_veto", "non_dancer_risk", "low_sim_severe", "low_sim", "detector_low_quality")

/** subjSim 主体：球衣颜色直方图 correl-min。开启 reidRetake 且球衣相似度 < 0.55 时，
 *  若有 ReID 描述子则取两者较大者；候选尚无描述子时登记到 reidWanted 等待采样。
 *  evidence=false 时只测不采。 */
fun subjSim(identity: SubjectIdentityProfile, d: Det?, evidence: Boolean = true): Float {
    // A missing detection or histogram scores 0 instead of failing.
    if (d == null) return 0f
    val h = d.hist ?: return 0f
    val jersey = AppearanceHist.correlMinHalf(identity.subjSig, h)
    // The ReID path runs only below 0.55: a jersey score of 0.6 is returned as is, while 0.4
    // becomes 0.7 if the ReID similarity is 0.7, so the result is never below the jersey score.
    if (FeatureFlags.reidRetake && jersey < 0.55f) {
        if (!evidence) return jersey  // 只测不采
        // A detection without a descriptor is added to reidWanted, when that collection exists, so
        // one can be sampled later; this call still returns the jersey score.
        if (d.hist2 == null) { ContinuousSubjectTrackerV2.reidWanted?.add(d); return jersey }
        val ref2 = identity.subjSig2 ?: return jersey
        val reid = ReidFeature.sim(ref2, d.hist2)
        return if (reid > jersey) reid else jersey
    }
    return jersey
}

/** ReID 区分度：候选与主体的 reid 相似度 − 候选与名单成员的 reid 相似度（任一描述子缺失时 null）。 */
fun reidSeparation(identity: SubjectIdentityProfile, cand: Det, mb: RosterMember): Float? {
    val ref2 = identity.subjSig2 ?: return null
    val cH2 = cand.hist2 ?: return null
    val tH2 = mb.hist2 ?: return null
    // Example: a subject-to-candidate score of 0.8 minus a candidate-to-member score of 0.5 gives
    // 0.3; a positive value means the candidate looks more like the subject than like that member.
    return ReidFeature.sim(ref2, cH2) - ReidFeature.sim(cH2, tH2)
}

/** 失败主因聚合：按优先级选第一个前缀匹配的 reason，否则取第一个。 */
fun pickPrimary(reasons: List<String>): String {
    // Priority order beats list order: ["low_sim:x", "size_mismatch:y"] gives "size_mismatch:y". A
    // "low_sim_severe" reason also starts with "low_sim", but it is caught first because it is
    // checked earlier. An empty list gives "".
    for (p in REASON_PRIORITY) { val m = reasons.firstOrNull { it.startsWith(p) }; if (m != null) return m }
    return reasons.firstOrNull() ?: ""
}

/** 重叠双检（iou>0.5 近重复）只保留一个：已保留的 pinned 不被替换；新来的 pinned 总会替换，
 *  其余按 preferOver 择优。 */
fun dedupNearDuplicates(dets: List<Det>, pinned: Det?): List<Det> {
    if (dets.size < 2) return dets
    val kept = ArrayList<Det>(dets.size)
    for (d in dets) {
        // Each detection is checked only against the first kept box it overlaps with IoU above
        // 0.5. It either replaces that box in place or is dropped, so the output keeps the order
        // in which each group first appeared.
        val j = kept.indexOfFirst { ContinuitySelector.iou(it.box, d.box) > 0.5f }
        if (j < 0) kept.add(d)
        else { val other = kept[j]
            // If preferOver returns false, the earlier box stays.
            if (other !== pinned && (d === pinned || LocalCropRedetect.preferOver(d, other))) kept[j] = d }
    }
    return kept
}

/** 同侧邻居：(候选左侧 dx<0 最近者, 右侧 dx>0 最近者) 的直方图。
 *  跳过非舞者、底边高差 > 0.14、横距 > 0.375 的框；开启 neighborDedup 时还跳过与候选 IoU>0.5 的框。 */
fun neighborsOf(cand: Det, frameDets: List<Det>, profile: SceneProfile): Pair<FloatArray?, FloatArray?> {
    var l: FloatArray? = null; var r: FloatArray? = null
    // The nearest distance found so far on each side.
    var bestRightDx = Float.MAX_VALUE; var bestLeftDx = Float.MAX_VALUE
    for (n in frameDets) {
        if (n === cand) continue
        val nh = n.hist ?: continue
        if (profile.isNonDancer(n.box)) continue
        if (FeatureFlags.neighborDedup && ContinuitySelector.iou(n.box, cand.box) > 0.5f) continue
        // Only boxes whose bottom edge lies within FOOT_PLANE_TOL of the candidate's bottom edge
        // are counted.
        if (abs(n.box.y2 - cand.box.y2) > IdentityEvidenceConstants.FOOT_PLANE_TOL) continue
        val dx = n.box.cx - cand.box.cx
        // A box centred exactly on the candidate belongs to neither side, so it is skipped.
        if (dx == 0f || abs(dx) > IdentityEvidenceConstants.CTX_NB_DX) continue
        if (dx < 0 && -dx < bestLeftDx) { bestLeftDx = -dx; l = nh }
        else if (dx > 0 && dx < bestRightDx) { bestRightDx = dx; r = nh }
    }
    return l to r
}

/** 同侧邻居支持：把候选当前的左右邻居与记忆中的邻居比对。
 *  两侧都可比较时给出 strong / none / weak；任一侧无法比较时标为不可用。
 *  side 说明哪一侧邻居的有无与记忆不一致。 */
fun neighborSupportOf(cand: Det, frameDets: List<Det>, profile: SceneProfile, anchors: SubjectTrackingAnchors): NeighborSupport {
    // With no remembered neighbor there is nothing to compare, so the frame is not scanned.
    if (anchors.neighborL == null && anchors.neighborR == null) {
        return NeighborSupport("unavailable(no_memory)", null, null, false)
    }
    val (l, r) = neighborsOf(cand, frameDets, profile)
    if (l == null && r == null) {
        return NeighborSupport("unavailable(no_current_neighbor)", null, null, false)
    }
    val leftSim = if (anchors.neighborL != null && l != null) AppearanceHist.correl(anchors.neighborL!!, l) else null
    val rightSim = if (anchors.neighborR != null && r != null) AppearanceHist.correl(anchors.neighborR!!, r) else null
    // A side mismatches when memory has a neighbor there but the current frame has none, or the
    // reverse; e.g. a remembered left neighbor with no current one gives cand_missing_left.
    val leftMismatch = (anchors.neighborL == null) != (l == null)
    val rightMismatch = (anchors.neighborR == null) != (r == null)
    val side = when {
        leftMismatch && rightMismatch -> "both_sides"
        leftMismatch -> if (anchors.neighborL == null) "cand_has_extra_left" else "cand_missing_left"
        rightMismatch -> if (anchors.neighborR == null) "cand_has_extra_right" else "cand_missing_right"
        else -> ""
    }
    if (leftSim == null || rightSim == null) {
        // 任一侧无法比较 → 不算支持
        return NeighborSupport("unavailable(one_side_incomparable)", leftSim, rightSim, false, leftMismatch || rightMismatch, side)
    }
    val status = when {
        // Mixed scores give "weak": leftSim 0.6 with rightSim 0.3, or both between 0.2 and 0.5.
        leftSim >= 0.5f && rightSim >= 0.5f -> "strong"
        leftSim < 0.2f && rightSim < 0.2f -> "none"
        else -> "weak"
    }
    return NeighborSupport(status, leftSim, rightSim, true, leftMismatch || rightMismatch, side)
}
