/*
 * Decides from a clip of 17-joint pose frames whether its motion qualifies as a vertical action,
 * returning the measurements behind that decision. classify passes each frame through normalize,
 * which drops unusable frames and re-expresses joints relative to the hip centre in torso lengths.
 * It then sums meanMotion over consecutive frame pairs for the upper and lower joint sets. These
 * sums are combined with the body level's vertical travel, the flattest torso seen and the
 * armsOwnBothHorizontalEdges check. The result is null when too few frames or transitions are
 * usable.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.hypot

object VerticalActionPoseClassifier {
    /**
     * Minimum keypoint score for a joint to count as valid; if any of joints 5, 6, 11 or 12 falls
     * below it, the whole frame is dropped.
     */
    private const val VALID_SCORE = 0.30f
    /**
     * Compared against bodyLevelTravel, which is measured in median torso lengths.
     */
    private const val LARGE_BODY_LEVEL_TRAVEL = 0.33f
    /**
     * torsoVerticality is 1 for a torso aligned with the y axis and 0 for one aligned with the x
     * axis; one frame at or below this value makes the clip eligible.
     */
    private const val FLOOR_TORSO_VERTICALITY = 0.45f

    /**
     * When the arms span the lower body's width, upper energy may be as low as 80% of lower energy
     * and still pass.
     */
    private const val EDGE_SUPPORTED_UPPER_RATIO = 0.80f

    private val upperMotionJoints = intArrayOf(7, 8, 9, 10)

    private val lowerMotionJoints = intArrayOf(13, 14, 15, 16)

    private val upperEdgeJoints = intArrayOf(5, 6, 7, 8, 9, 10)

    private val lowerEdgeJoints = intArrayOf(11, 12, 13, 14, 15, 16)

    data class PoseFrame(val xs: FloatArray, val ys: FloatArray, val scores: FloatArray)

    private data class NormalizedPose(
        val xs: FloatArray,
        val ys: FloatArray,
        val valid: BooleanArray,
        val bodyLevelY: Float,
        val torsoScale: Float,
        val torsoVerticality: Float,
    )

    data class Verdict(
        val eligible: Boolean,
        val upperEnergy: Float,
        val lowerEnergy: Float,
        val bodyLevelTravel: Float,
        val minimumTorsoVerticality: Float,
        val armsOwnBothHorizontalEdges: Boolean,
        val reliableTransitions: Int,
    )

    /**
     * Energies are sums over the counted transitions, not averages. Returns null when fewer than 3
     * frames normalize or fewer than 2 transitions count.
     */
    fun classify(frames: List<PoseFrame>): Verdict? {
        val poses = frames.mapNotNull { normalize(it) }
        if (poses.size < 3) return null

        var upper = 0f
        var lower = 0f
        var transitions = 0
        for (index in 1 until poses.size) {
            val upperEnergy = meanMotion(poses[index - 1], poses[index], upperMotionJoints)
            val lowerEnergy = meanMotion(poses[index - 1], poses[index], lowerMotionJoints)
            // A transition is skipped unless both joint sets give a value, so the upper and lower
            // sums always cover the same transitions.
            if (upperEnergy == null || lowerEnergy == null) continue
            upper += upperEnergy
            lower += lowerEnergy
            transitions++
        }
        if (transitions < 2) return null

        val armsOwnBothHorizontalEdges = poses.any { armsOwnBothHorizontalEdges(it) }
        // Median torso length across the clip, used to scale the vertical travel.
        val torsoScale = poses.map { it.torsoScale }.sorted()[poses.size / 2]
        // bodyLevelY is in raw image units, hence the division. Example: levels from 100 to 140
        // with a median torso of 100 give 0.4, which reaches the travel threshold.
        val bodyLevelTravel =
            (poses.maxOf { it.bodyLevelY } - poses.minOf { it.bodyLevelY }) / torsoScale
        val minimumTorsoVerticality = poses.minOf { it.torsoVerticality }
        // Any one of these four conditions is enough for eligibility.
        val eligible =
            upper >= lower ||
                (armsOwnBothHorizontalEdges && upper >= lower * EDGE_SUPPORTED_UPPER_RATIO) ||
                bodyLevelTravel >= LARGE_BODY_LEVEL_TRAVEL ||
                minimumTorsoVerticality <= FLOOR_TORSO_VERTICALITY
        return Verdict(
            eligible = eligible,
            upperEnergy = upper,
            lowerEnergy = lower,
            bodyLevelTravel = bodyLevelTravel,
            minimumTorsoVerticality = minimumTorsoVerticality,
            armsOwnBothHorizontalEdges = armsOwnBothHorizontalEdges,
            reliableTransitions = transitions,
        )
    }

    /**
     * Returns null if any array is shorter than 17 or the torso joints are unreliable.
     */
    private fun normalize(frame: PoseFrame): NormalizedPose? {
        if (
            frame.xs.size < 17 ||
                frame.ys.size < 17 ||
                frame.scores.size < 17
        )
            return null

        val torsoJoints = intArrayOf(5, 6, 11, 12)
        if (torsoJoints.any { frame.scores[it] < VALID_SCORE }) return null

        val shoulderX = (frame.xs[5] + frame.xs[6]) / 2f
        val shoulderY = (frame.ys[5] + frame.ys[6]) / 2f
        val hipX = (frame.xs[11] + frame.xs[12]) / 2f
        val hipY = (frame.ys[11] + frame.ys[12]) / 2f
        val torsoDx = shoulderX - hipX
        val torsoDy = shoulderY - hipY
        val torsoScale = hypot(torsoDx.toDouble(), torsoDy.toDouble()).toFloat()
        // Guards the divisions by torsoScale below and in classify.
        if (!torsoScale.isFinite() || torsoScale <= 1e-3f) return null

        // Joints are expressed relative to the hip center, in torso lengths.
        val xs = FloatArray(17)
        val ys = FloatArray(17)
        val valid = BooleanArray(17)
        for (joint in 0 until 17) {
            val score = frame.scores[joint]
            val x = frame.xs[joint]
            val y = frame.ys[joint]
            val finite = x.isFinite() && y.isFinite()
            // Invalid joints keep 0 in xs and ys, so readers must check valid first.
            valid[joint] = score >= VALID_SCORE && finite
            if (valid[joint]) {
                xs[joint] = (frame.xs[joint] - hipX) / torsoScale
                ys[joint] = (frame.ys[joint] - hipY) / torsoScale
            }
        }
        // Example: torsoDx 60 and torsoDy -80 give torsoScale 100 and torsoVerticality 0.8.
        return NormalizedPose(
            xs = xs,
            ys = ys,
            valid = valid,
            bodyLevelY = (shoulderY + hipY) / 2f,
            torsoScale = torsoScale,
            torsoVerticality = abs(torsoDy) / torsoScale,
        )
    }

    private fun meanMotion(
        current: NormalizedPose,
        next: NormalizedPose,
        joints: IntArray,
    ): Float? {
        var total = 0f
        var count = 0
        for (joint in joints) {
            // A joint counts only if it is valid in both frames.
            if (!current.valid[joint] || !next.valid[joint]) continue
            total +=
                hypot(
                    (next.xs[joint] - current.xs[joint]).toDouble(),
                    (next.ys[joint] - current.ys[joint]).toDouble(),
                )
                    .toFloat()
            count++
        }
        // At least two joints must count. Example: displacements of 0.1 and 0.3 give 0.2.
        return if (count >= 2) total / count else null
    }

    private fun armsOwnBothHorizontalEdges(pose: NormalizedPose): Boolean {
        val upperXs = upperEdgeJoints.filter { pose.valid[it] }.map { pose.xs[it] }
        val lowerXs = lowerEdgeJoints.filter { pose.valid[it] }.map { pose.xs[it] }
        // At least four valid joints are needed on each side, or the check fails.
        if (upperXs.size < 4 || lowerXs.size < 4) return false

        val upperLeft = upperXs.min()
        val upperRight = upperXs.max()
        val bodyLeft = lowerXs.min()
        val bodyRight = lowerXs.max()
        // True when the upper joints' x-range contains the lower joints' x-range; equal extremes
        // count as contained.
        return upperLeft <= bodyLeft && upperRight >= bodyRight
    }

}
