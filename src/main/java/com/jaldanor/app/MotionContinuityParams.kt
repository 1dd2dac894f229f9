/*
 * Holds the tuning constants for motion-continuity scoring and turns a frame interval into a
 * per-frame reach distance. For example, 100 ms gives 0.06; 33 ms gives 0.0198, which is raised to
 * the 0.05 floor; 500 ms gives 0.3, which is capped at 0.22.
 */
package com.jaldanor.app

// 运动连续性得分参数
object MotionContinuityParams {

    const val IOU_VETO_MAX = 0f
    const val REACH_BASE = 0.05f
    const val REACH_CAP = 0.22f
    const val MAX_SPEED_PER_S = 0.6f
    const val MAX_FRAME_DX = 0.22f
    /**
     * The three score weights W_DX, W_IOU and W_SIZE add up to 1.
     */
    const val W_DX = 0.3f
    const val W_IOU = 0.5f
    const val W_SIZE = 0.2f
    const val W_FOOT_PENALTY = 0.15f
    const val DIST_TIE_EPS = 0.03f
    const val CONT_TIE_EPS = 0.05f
    const val CONT_LOW = 0.3f

    const val FOOT_DELTA_REF = 0.14f

    const val NEAR_REACH_FRAC = 0.85f

    internal const val LOWCONF_HALF = 0.3f
    internal const val LOWCONF_H_TOL = 0.2f
    internal const val LOWCONF_DUP_IOU = 0.5f
    internal const val LOWCONF_SCORE_FLOOR = 0.35f

    // 按帧间隔求单帧可达位移：MAX_SPEED_PER_S·dt，限定在 [REACH_BASE, REACH_CAP]
    fun reach(frameDtMs: Long): Float =
        (frameDtMs / 1000f * MAX_SPEED_PER_S).coerceIn(REACH_BASE, REACH_CAP)
}
