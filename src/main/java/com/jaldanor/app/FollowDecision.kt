/*
 * Carries one follow decision: mode, similarity, reason text and support log.
 */
package com.jaldanor.app

class FollowDecision(
    val mode: ContinuousSubjectTrackerV2.FollowMode,
    val sim: Float,
    val reason: String,
    val supportLog: String,
)
