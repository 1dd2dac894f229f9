package com.jaldanor.app

/**
 * 跟踪的【长期状态】:取景框与行程信任框两套出处,以及输出框与终态 provenance。
 *
 * [cameraFollowBox] / [trustedTrackBox] 双框并行; [focusCx] 始终 = 取景 box,
 * [identitySearchCx] 由 r2b flag 切到行程 box。
 */
class TrackingState(
    /** 取景框。 */
    var cameraFollowBox: Box,
    /** 输出框,可为空。 */
    var outputBox: Box?,
    /** 行程身份框。 */
    var trustedTrackBox: Box,
    /** 最近一次终态 provenance。 */
    var provenance: TrackProvenance,
) {
    /** 当前取景中心。 */
    val focusCx: Float get() = cameraFollowBox.cx
    /** 当前身份搜索中心 (flag 关时 = focusCx; flag 开时 = trustedTrackBox.cx)。 */
    val identitySearchCx: Float get() = (if (FeatureFlags.r2bIdentitySearch) trustedTrackBox else cameraFollowBox).cx
}
