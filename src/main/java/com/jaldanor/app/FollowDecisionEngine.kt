/*
 * Maps an evidence report to a follow decision. It gives strong follow when strongOk holds,
 * otherwise safe follow carrying the primary reason.
 */
package com.jaldanor.app

/**
 * 只做 strongOk → STRONG_FOLLOW / 否则 SAFE_FOLLOW。
 */
object FollowDecisionEngine {
    fun decide(evid: EvidenceReport): FollowDecision {
        // The log starts with the neighbor support, then the comma-joined reasons and the promote
        // note, each added after a space only when non-empty.
        val supportLog = buildString {
            append(evid.neighborSupport)
            if (evid.supportReasons.isNotEmpty()) append(" ${evid.supportReasons.joinToString(", ")}")
            if (evid.promoteNote.isNotEmpty()) append(" ${evid.promoteNote}")
        }
        return if (evid.strongOk) {
            FollowDecision(
                ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW,
                evid.sim,
                "",
                supportLog,
            )
        } else {
            FollowDecision(
                ContinuousSubjectTrackerV2.FollowMode.SAFE_FOLLOW,
                evid.sim,
                evid.primaryReason,
                supportLog,
            )
        }
    }
}
