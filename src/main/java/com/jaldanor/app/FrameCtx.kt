/*
 * Bundles one frame's state into read-only properties: frame index and time step, detections with
 * history, source and provenance labels, position picks, follow box, risk flags, evidence,
 * qualification and decision. Only seedFrameDets has a default, null.
 */
package com.jaldanor.app

class FrameCtx(
    val i: Int,
    val frameDt: Long,
    val reach: Float,
    val focusIn: Float,
    val frameDetsWithHist: List<Det>,
    val inputTrackSource: String,
    val inputCameraSource: String,
    val inputOutputSource: String,
    val prevIdentityUncertainIn: Boolean?,
    val inputProvenance: String,
    val trustedContinuityAvailable: Boolean,
    val continuityBasis: String,
    val frameAudit: FrameDetectionAudit?,
    val groupLowPose: GroupLowPoseSignal,
    val pp: PositionPick,
    val cand: Det,
    val twoCandTag: String,
    val resolvedPp: PositionPick,
    val prevCameraFollowBox: Box,
    val nonDancerRisk: Boolean,
    val uncertain: Boolean,
    val evid: EvidenceReport,
    val qualification: QualificationResult,
    val qualifiedDecision: FollowDecision,
    val primaryCannotStrong: Boolean,
    val recoveryWindowOpen: Boolean,
    val seedFrameDets: List<Det>? = null,
)
