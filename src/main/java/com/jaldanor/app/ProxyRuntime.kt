package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 代理器运行时。
 */
class ProxyRuntime(anchor: Box, anchorTime: Long) {
    /**
     * The latest and previous trusted samples are the two points for velocity; the previous pair
     * stays null until a second, differing sample is recorded.
     */
    private var latestTrustedBox: Box = anchor
    private var latestTrustedTime: Long = anchorTime
    private var previousTrustedBox: Box? = null
    private var previousTrustedTime: Long? = null
    /**
     * Counts consecutive trajectory proxies, capped at 4 in choose; reset by recordTrusted,
     * clearProxy and any low-pose or merge result.
     */
    private var trajectoryFrames = 0
    /**
     * Set only by rememberFraming and cleared by recordTrusted; clearProxy leaves it in place.
     */
    private var framingHoldType: ProxyType? = null
    private var framingHoldBox: Box? = null
    private var framingHoldTime: Long = anchorTime

    fun recordTrusted(box: Box, time: Long) {
        // Repeating the same box and time does not shift history, so previous never becomes a copy
        // of latest.
        if (time != latestTrustedTime || box != latestTrustedBox) {
            previousTrustedBox = latestTrustedBox
            previousTrustedTime = latestTrustedTime
            latestTrustedBox = box
            latestTrustedTime = time
        }
        trajectoryFrames = 0
        framingHoldType = null
        framingHoldBox = null
    }

    fun clearProxy() {
        trajectoryFrames = 0
    }

    fun choose(
        group: GroupLowPoseSignal,
        formalDets: List<Det>,
        frameAudit: FrameDetectionAudit?,
        anchors: SubjectTrackingAnchors,
        time: Long,
        allowTrajectory: Boolean
    ): ProxyDecision? {
        // A lost-subject anchor takes precedence over the last strong box.
        val anchor = anchors.lostSubjectAnchor ?: anchors.lastStrongBox

        if (group.active) {
            val lowBoxes = (formalDets.map { it.box } + (frameAudit?.lowScoreBoxes ?: emptyList()))
            val lowPose = lowBoxes
                .filter { box ->
                    val heightRatio = boxHeight(box) / boxHeight(anchor)
                    val aspectRatio = boxAspect(box) / boxAspect(anchor)
                    // For example, anchor height 0.40 and candidate height 0.30 give 0.75, at most
                    // 0.82, so it qualifies if its cx is within 0.10.
                    abs(box.cx - anchor.cx) <= 0.10f && (heightRatio <= 0.82f || aspectRatio >= 1.30f)
                }
                .minByOrNull { box -> abs(box.cx - predictedCx(time, anchor.cx)) }
            if (lowPose != null) {
                trajectoryFrames = 0
                // The identity moves at most 0.06 toward the low-pose box and keeps the anchor's
                // size.
                val identity = constrainedVirtualBox(anchor, lowPose.cx, lowPose.cy, 0.06f)
                val framing = lowPoseFramingEnvelope(anchor, lowPose, identity)
                rememberFraming(ProxyType.LOW_POSE_PROXY, framing, time)
                return ProxyDecision(
                    ProxyType.LOW_POSE_PROXY,
                    identity,
                    framing,
                    "reason=group_low_pose_local_response sourceCx=%.3f anchorCx=%.3f identityCx=%.3f framing=(%.3f,%.3f,%.3f,%.3f) framingKind=LOW_POSE widthRatio=%.3f groupRatio=%.3f".format(
                        lowPose.cx, anchor.cx, identity.cx, framing.x1, framing.y1, framing.x2, framing.y2,
                        boxWidth(framing) / boxWidth(anchor), group.lowPoseRatio
                    )
                )
            }
        }

        val mergeBox = formalDets
            .map { it.box }
            .filter { box ->
                val widthRatio = boxWidth(box) / boxWidth(anchor)
                val areaRatio = boxArea(box) / boxArea(anchor)
                // The box must span the anchor's cx and be clearly larger; anchor width 0.10 and
                // box width 0.16 give 1.6, at least 1.45, so it counts.
                box.x1 <= anchor.cx && box.x2 >= anchor.cx && (widthRatio >= 1.45f || areaRatio >= 1.70f) &&
                    abs(box.cx - anchor.cx) <= 0.12f
            }
            .maxByOrNull { box -> boxArea(box) }
        if (mergeBox != null) {
            trajectoryFrames = 0
            val halfWidth = boxWidth(anchor) / 2f
            // The limits keep an anchor-width identity inside the merge box: x1 0.30, x2 0.50,
            // width 0.10 allow cx 0.35 to 0.45, so a prediction of 0.48 becomes 0.45.
            val minCx = mergeBox.x1 + halfWidth
            val maxCx = mergeBox.x2 - halfWidth
            val predicted = predictedCx(time, anchor.cx)
            val targetCx = if (minCx <= maxCx) predicted.coerceIn(minCx, maxCx) else anchor.cx
            val identity = constrainedVirtualBox(anchor, targetCx, anchor.cy, 0.06f)
            val framing = mergedFramingEnvelope(anchor, mergeBox, identity)
            rememberFraming(ProxyType.MERGED_PROXY, framing, time)
            return ProxyDecision(
                ProxyType.MERGED_PROXY,
                identity,
                framing,
                "reason=suspected_merge_region mergedBox=(%.3f,%.3f,%.3f,%.3f) widthRatio=%.3f areaRatio=%.3f anchorCx=%.3f identityCx=%.3f wholeMergeUsedAsIdentity=F framing=(%.3f,%.3f,%.3f,%.3f) framingKind=MERGED framingContainsMerge=%s".format(
                    mergeBox.x1, mergeBox.y1, mergeBox.x2, mergeBox.y2,
                    boxWidth(mergeBox) / boxWidth(anchor), boxArea(mergeBox) / boxArea(anchor), anchor.cx,
                    identity.cx, framing.x1, framing.y1, framing.x2, framing.y2,
                    if (framing.x1 <= mergeBox.x1 + 0.0001f && framing.x2 >= mergeBox.x2 - 0.0001f) "T" else "CLAMPED"
                )
            )
        }

        val heldType = framingHoldType
        val heldBox = framingHoldBox
        val heldAgeMs = abs(time - framingHoldTime)
        // Within 750 ms of the last low-pose or merge result, the stored framing is returned
        // unchanged and the identity is recentred on it.
        if (heldType != null && heldBox != null && heldAgeMs <= 750L) {
            val identity = constrainedVirtualBox(anchor, heldBox.cx, anchor.cy, 0.06f)
            return ProxyDecision(
                heldType,
                identity,
                heldBox,
                "reason=framing_exit_hysteresis holdAgeMs=${heldAgeMs} maxAgeMs=750 identityCx=%.3f framing=(%.3f,%.3f,%.3f,%.3f) framingKind=%s".format(
                    identity.cx, heldBox.x1, heldBox.y1, heldBox.x2, heldBox.y2, heldType.name
                )
            )
        }

        val trustedAge = abs(time - latestTrustedTime)
        // The counter is incremented before use, so the reported frame runs 1 to 4.
        if (allowTrajectory && trustedAge <= 1_000L && trajectoryFrames < 4) {
            trajectoryFrames++
            val cx = predictedCx(time, latestTrustedBox.cx)
            // The offset here is measured from the latest trusted box and allows 0.08, not 0.06.
            val identity = constrainedVirtualBox(latestTrustedBox, cx, latestTrustedBox.cy, 0.08f)
            return ProxyDecision(
                ProxyType.TRAJECTORY_PROXY,
                identity,
                identity,
                "reason=short_trusted_trajectory ageMs=$trustedAge frame=$trajectoryFrames maxAgeMs=1000 maxFrames=4 predictedCx=%.3f virtualCx=%.3f".format(cx, identity.cx)
            )
        }
        return null
    }

    private fun predictedCx(time: Long, fallbackCx: Float): Float {
        // With no earlier sample the latest cx is returned, not fallbackCx.
        val older = previousTrustedBox ?: return latestTrustedBox.cx
        val olderTime = previousTrustedTime ?: return latestTrustedBox.cx
        val dtMs = latestTrustedTime - olderTime
        if (dtMs == 0L) return fallbackCx
        // Speed is capped at 0.30 per second. Latest 0.50 at 1000 ms and older 0.30 at 500 ms
        // gives 0.4, clamped to 0.30, so at 1500 ms the result is 0.65.
        val velocity = ((latestTrustedBox.cx - older.cx) / (dtMs / 1000f)).coerceIn(-0.30f, 0.30f)
        // A time before the latest sample extrapolates backward.
        return latestTrustedBox.cx + velocity * ((time - latestTrustedTime) / 1000f)
    }

    private fun constrainedVirtualBox(anchor: Box, targetCx: Float, targetCy: Float, maxDx: Float): Box {
        // For example, anchor cx 0.50 and target 0.60 with maxDx 0.06 give 0.56; cy may move at
        // most 0.04.
        val cx = targetCx.coerceIn(anchor.cx - maxDx, anchor.cx + maxDx)
        val cy = targetCy.coerceIn(anchor.cy - 0.04f, anchor.cy + 0.04f)
        val w = boxWidth(anchor)
        val h = boxHeight(anchor)
        // The clamp keeps the box inside 0 to 1; a width above 1 pins x1 to 0.
        val x1 = (cx - w / 2f).coerceIn(0f, max(0f, 1f - w))
        val y1 = (cy - h / 2f).coerceIn(0f, max(0f, 1f - h))
        return Box(x1, y1, x1 + w, y1 + h, anchor.score)
    }

    private fun rememberFraming(type: ProxyType, box: Box, time: Long) {
        framingHoldType = type
        framingHoldBox = box
        framingHoldTime = time
    }

    private fun mergedFramingEnvelope(anchor: Box, merged: Box, identity: Box): Box {
        val left = minOf(identity.x1, merged.x1)
        val right = maxOf(identity.x2, merged.x2)
        // Width cap: anchor width 0.10 gives min(0.42, max(0.30, 0.26)) = 0.30, so a 0.40 union
        // shrinks to 0.30 about its centre.
        val visualWidth = (right - left).coerceAtMost(min(0.42f, max(boxWidth(anchor) * 3.0f, boxWidth(anchor) + 0.16f)))
        val x1 = ((left + right) / 2f - visualWidth / 2f).coerceIn(0f, max(0f, 1f - visualWidth))
        return Box(x1, minOf(identity.y1, merged.y1), x1 + visualWidth, maxOf(identity.y2, merged.y2), identity.score)
    }

    private fun lowPoseFramingEnvelope(anchor: Box, low: Box, identity: Box): Box {
        // The union is padded by 0.02 per side, and the cap uses 2.8 times the width or width plus
        // 0.18.
        val left = minOf(identity.x1, low.x1) - 0.02f
        val right = maxOf(identity.x2, low.x2) + 0.02f
        val visualWidth = (right - left).coerceAtMost(min(0.42f, max(boxWidth(anchor) * 2.8f, boxWidth(anchor) + 0.18f)))
        val x1 = ((left + right) / 2f - visualWidth / 2f).coerceIn(0f, max(0f, 1f - visualWidth))
        return Box(x1, minOf(identity.y1, low.y1), x1 + visualWidth, maxOf(identity.y2, low.y2), identity.score)
    }

    /**
     * The 0.0001 floor keeps the ratios in choose finite for degenerate boxes.
     */
    private fun boxWidth(box: Box) = max(0.0001f, box.x2 - box.x1)
    private fun boxHeight(box: Box) = max(0.0001f, box.y2 - box.y1)
    private fun boxAspect(box: Box) = boxWidth(box) / boxHeight(box)
    private fun boxArea(box: Box) = boxWidth(box) * boxHeight(box)
}
