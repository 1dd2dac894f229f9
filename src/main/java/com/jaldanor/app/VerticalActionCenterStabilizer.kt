/*
 * Smooths a normalized vertical crop-center track, but only around rendered zoom events where the
 * vertical speed changes abruptly. stabilize first measures per-frame motion relative to crop
 * height. It then flags events whose motion jumps past a threshold away from the frame-edge
 * limits. Finally it blends a Gaussian-smoothed copy of the track into those event ranges with
 * ramped weights. The input arrays are never written; every path returns a new array.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt

object VerticalActionCenterStabilizer {
    private const val MAX_ACCEPTABLE_VERTICAL_JERK = 0.003f
    private const val SMOOTH_SECONDS = 0.10f
    private const val BLEND_PAD_SECONDS = 0.25f
    private const val SAFETY_BOUNDARY_EPSILON = 0.0001f

    fun stabilize(
        cy: FloatArray,
        ch: FloatArray,
        events: List<VerticalActionZoomPlanner.Event>,
        fps: Int,
    ): FloatArray {
        require(cy.size == ch.size) { "cy and ch must have the same length" }
        if (cy.size < 3 || fps <= 0 || events.isEmpty() ||
            events.none { it.decision == VerticalActionZoomPlanner.Decision.RENDER }
        ) {
            return cy.copyOf()
        }

        val slopes = FloatArray(cy.size)
        for (i in 1 until cy.size) {
            // Slope is the frame-to-frame center change divided by crop height, so a move of 0.01
            // under a 0.5 crop gives 0.02; slopes[0] stays 0.
            slopes[i] = (cy[i - 1] - cy[i]) / max(ch[i], 1e-6f)
        }
        // Rendered events whose vertical motion shows a jerk not caused by clamping at the frame edge.
        val jerkEvents = ArrayList<VerticalActionZoomPlanner.Event>()
        for (event in events) {
            if (event.decision != VerticalActionZoomPlanner.Decision.RENDER) continue
            // Starting at 2 keeps slopes[i - 1] off the zero placeholder at index 0 and keeps i -
            // 2 in range for the boundary check.
            val start = (event.attackStart - 1).coerceAtLeast(2)
            val end = (event.releaseEnd + 1).coerceAtMost(cy.lastIndex)
            for (i in start..end) {
                if (abs(slopes[i] - slopes[i - 1]) > MAX_ACCEPTABLE_VERTICAL_JERK) {
                    // A jump is ignored when any of the three frames feeding it sits on an edge
                    // limit, as it may come from the clamp itself.
                    if (!(i - 2..i).any { isSafetyBoundaryConstrained(ch, cy, it) }) {
                        jerkEvents.add(event)
                        break
                    }
                }
            }
        }
        if (jerkEvents.isEmpty()) return cy.copyOf()

        // At 30 fps sigma is 3 frames.
        val smoothed = gaussianSmooth(cy, SMOOTH_SECONDS * fps)
        val stabilized = cy.copyOf()
        // At 30 fps, 7.5 rounds to 8 frames of ramp on each side.
        val blendPad = (BLEND_PAD_SECONDS * fps).roundToInt().coerceAtLeast(1)
        // Where padded ranges overlap, the strongest weight any event gives a frame is kept.
        val applied = FloatArray(cy.size) { -1f }
        for (event in jerkEvents) {
            val start = (event.attackStart - blendPad).coerceAtLeast(0)
            val end = (event.releaseEnd + blendPad).coerceAtMost(cy.lastIndex)
            if (start > end) continue
            for (i in start..end) {
                val weight = when {
                    // Ramps up linearly; with attackStart 20 and start 12, frame 16 gets weight
                    // 0.5.
                    i < event.attackStart -> (i - start).toFloat() / (event.attackStart - start).coerceAtLeast(1)
                    i <= event.releaseEnd -> 1f
                    else -> (end - i).toFloat() / (end - event.releaseEnd).coerceAtLeast(1)
                }.coerceIn(0f, 1f)
                // Since applied starts at -1, even a zero weight writes the first time, and a
                // frame is rewritten only for a stronger weight.
                if (weight <= applied[i]) continue
                applied[i] = weight
                val blended = cy[i] * (1f - weight) + smoothed[i] * weight
                val half = ch[i] / 2f
                // Clamping keeps the whole crop height inside the 0..1 frame.
                stabilized[i] = blended.coerceIn(half, 1f - half)
            }
        }
        return stabilized
    }

    // True when the center sits on the top or bottom limit allowed by the crop height.
    private fun isSafetyBoundaryConstrained(ch: FloatArray, cy: FloatArray, index: Int): Boolean {
        val half = ch[index] / 2f
        return abs(cy[index] - half) <= SAFETY_BOUNDARY_EPSILON ||
            abs(cy[index] - (1f - half)) <= SAFETY_BOUNDARY_EPSILON
    }

    private fun gaussianSmooth(values: FloatArray, sigma: Float): FloatArray {
        if (values.isEmpty() || sigma <= 0f) return values.copyOf()
        // Three sigmas cover nearly all the kernel's mass; sigma 3 gives radius 9 and 19 weights.
        val radius = maxOf(1, ceil(sigma * 3f).toInt())
        val weights = DoubleArray(radius * 2 + 1) { offset ->
            val distance = (offset - radius).toDouble()
            exp(-0.5 * distance * distance / (sigma.toDouble() * sigma.toDouble()))
        }
        val output = FloatArray(values.size)
        for (i in values.indices) {
            var sum = 0.0
            var weightSum = 0.0
            for (offset in -radius..radius) {
                val weight = weights[offset + radius]
                // Indices past either end reuse the edge value.
                sum += values[(i + offset).coerceIn(values.indices)] * weight
                weightSum += weight
            }
            output[i] = (sum / weightSum).toFloat()
        }
        return output
    }
}
