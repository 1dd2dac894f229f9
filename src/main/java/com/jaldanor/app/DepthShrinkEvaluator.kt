/*
 * Marks a candidate box as unconfirmed when its top and bottom edges both move inward compared
 * with the previous camera-follow box, while the runner-up's edges do not. feature() measures the
 * shrink, and evaluate() applies it to the candidate and to pp.top2, then packs the result into a
 * DepthShrinkEval. selfTestFailure() checks feature() against fixed geometric cases.
 */
package com.jaldanor.app

import kotlin.math.abs

/**
 * 深度收缩判定：候选框相对上一跟随框 y1 下移且 y2 上移（上下同时收缩）时给出特征值。
 * 自带几何自测。
 */
object DepthShrinkEvaluator {
    /** y1 抬 AND y2 降 → 最小位移；否则 0。纯函数。*/
    fun feature(cur: Box, prev: Box): Float {
        val dy1 = cur.y1 - prev.y1
        val dy2 = cur.y2 - prev.y2
        // If y1 rises by 0.02 and y2 falls by 0.05, the result is 0.02. When either edge moves
        // outward or stays put, the result is 0.
        return if (dy1 > 0f && dy2 < 0f) minOf(dy1, -dy2) else 0f
    }

    /** 收缩门审计快照。门关或无上一跟随框返回 null；判定结果读 [DepthShrinkEval.unconfirmed]。 */
    fun evaluate(cand: Det, prevCameraFollowBox: Box?, pp: PositionPick,
                 positionDominant: Boolean): DepthShrinkEval? {
        if (!FeatureFlags.depthShrinkGuard) return null // 门 off
        if (prevCameraFollowBox == null) return null // 无上一跟随框
        val feat = feature(cand.box, prevCameraFollowBox)
        val rival = pp.top2
        // Without a runner-up, the rival fields are NaN and print as NA, and the unconfirmed test
        // then fails on rival != null.
        val rivalFeat = if (rival != null) feature(rival.box, prevCameraFollowBox) else Float.NaN
        val rivalGap = if (rival != null) pp.continuityGap else Float.NaN
        // 候选收缩超阈、非位置主导，且存在未收缩、连续性差距不大的次选时判为未确认
        val unconfirmed = feat > IdentityEvidenceConstants.DEPTH_SHRINK_MIN && !positionDominant &&
            rival != null && rivalFeat <= IdentityEvidenceConstants.DEPTH_SHRINK_MIN &&
            rivalGap <= 0.25f
        return DepthShrinkEval(feat, positionDominant,
            rival?.box?.cx ?: Float.NaN, rivalFeat, rivalGap, unconfirmed)
    }

    private fun testBox(cy: Float, height: Float): Box {
        val half = height / 2f
        return Box(0f, cy - half, 0.1f, cy + half, 0.9f)
    }

    /**
     * 纯几何自测：换人帧特征 ≈ 0.015、真主角那条恒为 0、弯腰/截断/同向平移/整体变大均为 0。
     * 通过返回 null，否则返回失败说明。
     */
    fun selfTestFailure(): String? {
        // The reference spans 0.4665 to 0.8235 and swap spans 0.4815 to 0.7625, so the edges move
        // inward by 0.015 and 0.061 and the feature is 0.015. swapExtrap starts at 0.4625, below
        // 0.4665, so its feature is 0.
        val ref = testBox(0.645f, 0.357f)
        val swap = testBox(0.622f, 0.281f)
        val swapExtrap = testBox(0.630f, 0.335f)
        val fa = feature(swap, ref)
        if (abs(fa - 0.015f) > 0.0001f) return "正对照失败:Y04 12.25 换人帧特征应≈0.0150,实得 %.4f".format(fa)
        if (feature(swapExtrap, ref) != 0f) return "反对照失败:同一帧真主角那条应恒为 0"
        if (feature(Box(0f, 0.500f, 0.1f, 0.900f, 0.9f), Box(0f, 0.400f, 0.1f, 0.900f, 0.9f)) != 0f)
            return "弯腰应为 0"
        if (feature(Box(0f, 0.400f, 0.1f, 0.800f, 0.9f), Box(0f, 0.400f, 0.1f, 0.900f, 0.9f)) != 0f)
            return "截断应为 0"
        if (feature(Box(0f, 0.450f, 0.1f, 0.950f, 0.9f), Box(0f, 0.400f, 0.1f, 0.900f, 0.9f)) != 0f)
            return "同向平移应为 0"
        if (feature(Box(0f, 0.350f, 0.1f, 0.950f, 0.9f), Box(0f, 0.400f, 0.1f, 0.900f, 0.9f)) != 0f)
            return "整体变大应为 0"
        return null
    }
}
