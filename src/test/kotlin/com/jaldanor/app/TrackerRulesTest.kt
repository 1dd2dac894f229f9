package com.jaldanor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class TrackerRulesTest {
    private val rnd = Random(3)

    @Test fun continuitySelectorGapTieAndEmptyReach() {
        val a = person(1, 0.5f, rnd)
        val cam = TrackingState(a.box, a.box, a.box, TrackProvenance.TRUSTED)
        val one = ContinuitySelector.selectByPosition(listOf(person(1, 0.52f, rnd)), cam, 0.15f, false, 2000L)
        // a lone candidate counts its runner-up as -1; without fresh trust there is no identity continuity
        assertTrue(one.continuityGap > 0.85f && !one.isTie && one.reachableCount == 1 && one.top2 == null)
        assertTrue(!one.identityContinuityAvailable && one.identityContinuity == 0f && one.continuity > 0.5f)
        assertTrue(one.identityContinuityBasis.startsWith("TRUSTED_STALE"))
        // two look-alike boxes equally far from the search centre are a tie
        val l = person(1, 0.45f, rnd); val r = person(2, 0.55f, rnd)
        val tie = ContinuitySelector.selectByPosition(listOf(l, r), cam, 0.15f, true, 250L)
        assertTrue(tie.isTie && tie.candidate === l && tie.top2 === r && tie.identityContinuityAvailable)
        // nothing with a histogram inside reach: no candidate
        val none = ContinuitySelector.selectByPosition(listOf(person(1, 0.9f, rnd), Det(a.box, null)), cam, 0.15f, true, 250L)
        assertNull(none.candidate)
        assertTrue(none.breakdown.startsWith("reach内无检测框"))
    }

    @Test fun cohortEntersAfterTwoLowFramesAndLeavesAfterTwoNormal() {
        val cx = listOf(0.3f, 0.5f, 0.7f)
        val stand = cx.mapIndexed { k, c -> person(k, c, rnd) }
        val identity = SubjectIdentityProfile(stand[1].hist!!, arrayOfNulls(4), 0.4f, 0.85f)
        val t = ActiveDancerCohortTracker(SceneProfile(identity, emptyList(), emptyList(), null), stand, stand[1])
        fun crouch(n: Int) = cx.mapIndexed { k, c -> if (k < n) person(k, c, rnd, h = 0.2f) else person(k, c, rnd) }
        val phases = listOf(
            t.observe(stand, null), t.observe(crouch(2), null), t.observe(crouch(3), null),
            t.observe(stand, null), t.observe(crouch(2), null), t.observe(stand, null), t.observe(stand, null),
            t.observe(crouch(3), null), t.observe(crouch(1), null),
        )
        assertEquals(
            "NORMAL ENTERING ACTIVE EXITING ACTIVE EXITING NORMAL ENTERING NORMAL",
            phases.joinToString(" ") { it.phase.name }
        )
        assertEquals(listOf(false, false, true, true, true, true, false, false, false), phases.map { it.active })
        assertEquals(2f / 3f, phases[1].lowPoseRatio, 1e-4f)
        // a crouched dancer the detector only scored low still counts; one overlapping a formal box does not
        val low = listOf(person(0, 0.3f, rnd, h = 0.2f), stand[1], stand[2])
        val audit = FrameDetectionAudit(2, listOf(person(1, 0.5f, rnd, h = 0.2f).box, low[0].box))
        assertEquals(2, t.observe(low, audit).lowPoseCount)
    }

    @Test fun commitHoldsOnStrangerAndTrustsTheDancerOnReturn() {
        // the dancer (0.5) is hidden for one frame; only a stranger further back is seen, out of the camera box
        val dets = List(5) { k ->
            when (k) {
                3 -> listOf(person(2, 0.6f, rnd, h = 0.34f, foot = 0.8f))
                4 -> listOf(person(1, 0.5f, rnd), person(2, 0.6f, rnd, h = 0.34f, foot = 0.8f))
                else -> listOf(person(1, 0.5f, rnd))
            }
        }
        val r = ContinuousSubjectTrackerV2.run(List(5) { it * 250L }, dets, dets[0][0].box, 0L, StringBuilder(), false)
        assertEquals(0.5f, r.boxes[3]!!.cx, 1e-4f)
        assertEquals(0f, r.conf[3])
        // the hold kept the trusted lineage, so she is strong again at once
        assertEquals(0.5f, r.boxes[4]!!.cx, 1e-4f)
        assertEquals(1f, r.conf[4])
    }
}
