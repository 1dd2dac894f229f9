package com.jaldanor.app

import kotlin.math.abs

/**
 * 群体下蹲(集体低姿态)状态机:以建档帧上与主角同一舞台足底线的舞者为群体,
 * 逐帧数低姿态框(高度 < 建档中位高 0.70 或宽 > 高,同 AuditLogger.groupPose 的启发式),
 * 过半即视为群体低姿态;连续两帧进入 ACTIVE,连续两帧未过半才回到 NORMAL。
 */
class ActiveDancerCohortTracker(
    private val profile: SceneProfile,
    anchorFrameDets: List<Det>,
    anchor: Det,
) {
    private val anchorFoot = anchor.box.y2
    /** 建档帧上的群体:非舞者以外、足底与主角相差不超过 0.14 的框(含主角自己)。 */
    private val cohort: List<Box> = (anchorFrameDets.map { it.box }.filter { b ->
        !profile.isNonDancer(b) && abs(b.y2 - anchorFoot) <= 0.14f
    } + anchor.box).distinct()
    private val baseH: Float = cohort.map { it.y2 - it.y1 }.sorted().let { hs ->
        if (hs.size % 2 == 1) hs[hs.size / 2] else (hs[hs.size / 2 - 1] + hs[hs.size / 2]) / 2f
    }
    private var phase = GroupLowPosePhase.NORMAL
    private var streak = 0

    fun observe(dets: List<Det>, frameAudit: FrameDetectionAudit?): GroupLowPoseSignal {
        val formal = dets.map { it.box }
        // 低分框补上被检测器压低分的蹲姿者;与正式框重叠(IoU>0.5)的不重复计
        val low = (frameAudit?.lowScoreBoxes ?: emptyList()).filter { b ->
            formal.none { ContinuitySelector.iou(it, b) > 0.5f }
        }
        val stage = (formal + low).filter { b ->
            !profile.isNonDancer(b) && abs(b.y2 - anchorFoot) <= 0.14f
        }
        val lowCount = stage.count { b ->
            val h = b.y2 - b.y1
            val ratio = if (baseH > 1e-4f) h / baseH else 1f
            val aspect = if (h > 1e-4f) (b.x2 - b.x1) / h else 0f
            ratio < 0.70f || aspect > 1.00f
        }
        val size = cohort.size
        val ratio = if (size > 0) (lowCount.toFloat() / size).coerceAtMost(1f) else 0f
        // 群体至少两人,且低姿态严格过半
        val groupLow = size >= 2 && lowCount * 2 > size
        phase = when (phase) {
            GroupLowPosePhase.NORMAL ->
                if (groupLow) { streak = 1; GroupLowPosePhase.ENTERING } else GroupLowPosePhase.NORMAL
            GroupLowPosePhase.ENTERING ->
                if (!groupLow) GroupLowPosePhase.NORMAL
                else if (++streak >= 2) GroupLowPosePhase.ACTIVE else GroupLowPosePhase.ENTERING
            GroupLowPosePhase.ACTIVE ->
                if (groupLow) GroupLowPosePhase.ACTIVE else { streak = 1; GroupLowPosePhase.EXITING }
            GroupLowPosePhase.EXITING ->
                if (groupLow) GroupLowPosePhase.ACTIVE
                else if (++streak >= 2) GroupLowPosePhase.NORMAL else GroupLowPosePhase.EXITING
        }
        // 退出期仍保持低姿态响应(滞回)
        val active = phase == GroupLowPosePhase.ACTIVE || phase == GroupLowPosePhase.EXITING
        return GroupLowPoseSignal(
            active, phase, size, lowCount, ratio,
            "phase=%s active=%s cohort=%d observed=%d lowPose=%d ratio=%.2f baseH=%.3f heuristic=ratio<0.70_or_aspect>1.00".format(
                phase.name, if (active) "T" else "F", size, stage.size, lowCount, ratio, baseH
            )
        )
    }
}
