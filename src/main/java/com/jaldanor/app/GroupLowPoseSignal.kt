/*
 * Read-only snapshot of a group's low-pose reading: active flag, phase, cohort size, low-pose
 * count and ratio, and an audit text.
 */
package com.jaldanor.app

class GroupLowPoseSignal(
    val active: Boolean,
    val phase: GroupLowPosePhase,
    val cohortSize: Int,
    val lowPoseCount: Int,
    val lowPoseRatio: Float,
    val audit: String
)
