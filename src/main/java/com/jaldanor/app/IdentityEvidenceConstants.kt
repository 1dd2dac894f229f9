package com.jaldanor.app

// Identity runtime V2 — evidence / scoring constants.
internal object IdentityEvidenceConstants {
    const val STRONG_SIM = 0.55f
    const val REID_SEP = 0.05f
    // Depth gates
    const val DEPTH_SHRINK_MIN = 0.008f // too far / shrunk
    const val PART_MARGIN = 0.1f
    const val OCC_NEAR = 0.1f
    const val LOW_SIM_SEVERE = 0.38f
    const val SIZE_BIG = 1.2f
    const val FOOT_PLANE_TOL = 0.14f
    const val JUMP_TOL = 0.08f
    const val JUMP_HOLD_TOL = 0.05f
    const val FRONT_FOOT = 0.03f
    // Support evidence
    const val MEMBER_SEEN_SIM = 0.5f
    /**
     * Milliseconds; 4000 is four seconds.
     */
    const val MEMBER_SEEN_WINDOW_MS = 4000L
    const val SUPPORT_SIM_FLOOR = 0.5f
    /**
     * SUPPORT_NONE_MAX (0.2) is below SUPPORT_STRONG_MIN (0.5), leaving a middle band.
     */
    const val SUPPORT_STRONG_MIN = 0.5f
    const val SUPPORT_NONE_MAX = 0.2f
    // Roster evidence
    const val ROSTER_MARGIN = 0.15f
    const val ROSTER_SELF_CAP = 0.5f
    // Context neighbour distance
    const val CTX_NB_DX = 0.375f
}
