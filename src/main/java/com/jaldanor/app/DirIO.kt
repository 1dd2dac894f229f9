package com.jaldanor.app

/**
 * 方向状态 + 输入 + I/O 句柄。
 */
internal class DirIO(
    // ===== 不可变输入 =====
    val profile: SceneProfile,
    val identity: SubjectIdentityProfile,
    val times: List<Long>,
    val dets: List<List<Det>>,
    val sb: Array<Box?>,
    val sconf: FloatArray,
    val log: StringBuilder,
    val logEnabled: Boolean,
    val dirTag: String,
    val snapshotOut: Array<ContinuousSubjectTrackerV2.FrameTrackSnapshot?>?,
    val skelGuide: SkeletonGuide.Guide?,
    val deadVeto: ContinuousSubjectTrackerV2.DeadSwitchVeto?,
    // ===== 追踪状态 =====
    val cam: TrackingState,
    val anchors: SubjectTrackingAnchors,
    val memberSeen: LongArray,
    // ===== 运行时包装 =====
    val auditRuntime: AuditRuntime,
    val proxyRuntime: ProxyRuntime,
    val recoveryPending: RecoveryPendingRuntime,
    // ===== 不可变模式开关 =====
    val deadModeActive: Boolean,
    val lastFieldRawMax: Float,
    // ===== 可变模式流转 =====
    var prevMode: ContinuousSubjectTrackerV2.FollowMode,
    var prevWasFallback: Boolean,
    var mergeReclaimCountdown: Int,
    var lastStrongCandidates: List<Det>,
    var camOwnTrackExemptActive: Boolean = false,
)
