package com.jaldanor.app

// ---------------------------------------------------------------- IdentityGuard.isUncertain
// OR of seven uncertainty signals. Continuity is read from the pick's own
// `continuity` field.
internal object IdentityGuard {
    /**
     * Any single signal makes the result true. Signal 4 applies only when a second pick exists,
     * and signal 5 only when more than one is reachable.
     */
    fun isUncertain(
        prevMode: ContinuousSubjectTrackerV2.FollowMode,
        prevWasFallback: Boolean,
        pp: PositionPick,
        reach: Float,
        geomAnomaly: Boolean,
    ): Boolean =
        prevMode != ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW || // signal 1
            prevWasFallback || // signal 2
            pp.continuity < 0.3f || // signal 3
            (pp.top2 != null && pp.continuityGap < 0.05f) || // signal 4
            (pp.reachableCount > 1 && pp.continuityGap < 0.1f) || // signal 5
            pp.nearReachBoundary || // signal 6
            geomAnomaly // signal 7
}
