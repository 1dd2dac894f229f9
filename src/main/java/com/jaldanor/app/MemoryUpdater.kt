/*
 * Writes tracking decisions straight into the caller's TrackingState and SubjectTrackingAnchors.
 * Only commitTrustedState touches the anchors. The weaker updates can move the camera and the
 * output without resetting the lock centre, lastStrongTime or neighbour memory. provenance marks
 * which kind of commit last set outputBox, and followCamera leaves it unchanged.
 */
package com.jaldanor.app

/**
 * MemoryUpdater — 集中更新跟踪状态与主体锚点。
 */
object MemoryUpdater {

    /** 最弱更新：只跟机位（不动输出、不动轨迹、不动邻居记忆） */
    fun followCamera(cam: TrackingState, cand: Det) {
        cam.cameraFollowBox = cand.box
    }

    /** 中档更新：跟机位 + 输出（不动邻居记忆/锁中心） */
    fun commitSafeOutput(cam: TrackingState, cand: Det) {
        cam.cameraFollowBox = cand.box
        cam.outputBox = cand.box
        cam.provenance = TrackProvenance.SAFE_DERIVED
    }

    /** proxy 更新：机位跟身份框、输出用取景框，不动锁中心与邻居记忆。 */
    fun commitProxyOutput(cam: TrackingState, identityBox: Box, framingBox: Box) {
        cam.cameraFollowBox = identityBox
        cam.outputBox = framingBox
        cam.provenance = TrackProvenance.PROXY_DERIVED
    }

    /**
     * 强档更新：跟机位 + 输出 + 锁中心 + lastStrongTime + 邻居记忆。
     *
     * @param clearLostAnchor true → 清空 lostSubjectAnchor
     * @return 调试标签，描述邻居记忆本次是否被刷新
     */
    fun commitTrustedState(
        cam: TrackingState,
        anchors: SubjectTrackingAnchors,
        cand: Det,
        tNow: Long,
        frameDets: List<Det>,
        profile: SceneProfile,
        clearLostAnchor: Boolean,
    ): String {
        cam.cameraFollowBox = cand.box
        cam.outputBox = cand.box
        cam.trustedTrackBox = cand.box
        cam.provenance = TrackProvenance.TRUSTED
        anchors.lastStrongBox = cand.box
        anchors.lockCx = cand.box.cx
        anchors.lastStrongTime = tNow
        if (clearLostAnchor) anchors.lostSubjectAnchor = null

        // A side whose neighbour is null keeps its earlier memory and is not cleared.
        val (l, r) = neighborsOf(cand, frameDets, profile)
        val updated = mutableListOf<String>()
        if (l != null) { anchors.neighborL = l; updated += "left" }
        if (r != null) { anchors.neighborR = r; updated += "right" }
        // If only a left neighbour is found, this returns "neighborMemory=UPDATED(left)"; if
        // neither side is found, it returns "UPDATED(none)".
        return if (updated.isEmpty()) "neighborMemory=UPDATED(none)"
               else "neighborMemory=UPDATED(${updated.joinToString(",")})"
    }
}
