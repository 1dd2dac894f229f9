package com.jaldanor.app

import kotlin.collections.ArrayDeque
import kotlin.jvm.functions.Function8
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * Eight-argument callable for one frame: its seven constructor values are fixed and passed ahead
 * of the eight call arguments.
 */
private class IdentityFrameLoopTrackDir8(private val brokenHist: ArrayDeque<Boolean>, private val snapshotOut: Array<ContinuousSubjectTrackerV2.FrameTrackSnapshot>, private val anchors: SubjectTrackingAnchors, private val index: Int, private val prevMode: Ref.ObjectRef<ContinuousSubjectTrackerV2.FollowMode>, private val cam: TrackingState, private val reach: Float) : FunctionReferenceImpl(8, Intrinsics.Kotlin::class.java, "snap", "trackDir\$snap(Lkotlin/collections/ArrayDeque;[Lcom/jaldanor/app/ContinuousSubjectTrackerV2\$FrameTrackSnapshot;Lcom/jaldanor/app/SubjectTrackingAnchors;ILkotlin/jvm/internal/Ref\$ObjectRef;Lcom/jaldanor/app/TrackingState;FLcom/jaldanor/app/ContinuousSubjectTrackerV2\$FollowMode;ZLjava/lang/String;FFZLcom/jaldanor/app/Box;Lcom/jaldanor/app/Box;)V", 0), Function8<ContinuousSubjectTrackerV2.FollowMode, Boolean, String, Float, Float, Boolean, Box?, Box?, Unit> {
    /**
     * prevMode is passed as the shared holder, not its current value, so changes to it are visible
     * across calls.
     */
    override fun invoke(p0: ContinuousSubjectTrackerV2.FollowMode, p1: Boolean, p2: String, p3: Float, p4: Float, p5: Boolean, p6: Box?, p7: Box?) {
        IdentityFrameLoop.trackDirSnap(brokenHist, snapshotOut, anchors, index, prevMode, cam, reach, p0, p1, p2, p3, p4, p5, p6, p7)
    }

}
