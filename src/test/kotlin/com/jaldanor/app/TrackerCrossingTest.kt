package com.jaldanor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

/** Synthetic detections: a person is a box plus an appearance histogram with its own colour peaks. */
internal fun hist(person: Int, rnd: Random): FloatArray = FloatArray(1200) { rnd.nextFloat() * 0.05f }.also { h ->
    for (half in 0..1) for (k in 0..2) h[half * 600 + (person * 97 + k * 41) % 576] += 1f
}

internal fun person(person: Int, cx: Float, rnd: Random, h: Float = 0.4f, foot: Float = 0.85f, w: Float = 0.1f) =
    Det(Box(cx - w / 2, foot - h, cx + w / 2, foot, 0.9f), hist(person, rnd))

@RunWith(RobolectricTestRunner::class)
class TrackerCrossingTest {
    @Test fun pickedDancerCrossingAnotherIsFollowed() {
        val rnd = Random(7)
        val n = 12
        val times = List(n) { it * 250L }
        val aCx = { k: Int -> 0.30f + 0.05f * k }
        val bCx = { k: Int -> 0.70f - 0.05f * k }
        // they meet at frame 4, where the one in front (B) hides the picked dancer (A)
        val dets = List(n) { k ->
            if (k == 4) listOf(person(2, bCx(k), rnd))
            else listOf(person(1, aCx(k), rnd), person(2, bCx(k), rnd))
        }
        val log = StringBuilder()
        val r = ContinuousSubjectTrackerV2.run(times, dets, dets[0][0].box, 0L, log, true)
        assertEquals(0, r.anchorIdx)
        for (k in 5 until n) {
            val b = r.boxes[k]
            assertTrue("frame $k follows ${b?.cx}, dancer at ${aCx(k)}\n$log", b != null && kotlin.math.abs(b.cx - aCx(k)) < 0.03f)
        }
        // once past the crossing the track is trusted again
        assertTrue(log.contains(String.format("F t=%.2f", times[n - 1] / 1000f)) && r.conf[n - 1] == 1f)
    }
}
