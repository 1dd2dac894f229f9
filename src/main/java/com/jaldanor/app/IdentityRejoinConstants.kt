package com.jaldanor.app

// Identity runtime V2 — rejoin (反串脸 / 同框合并后分离身份防反转) constants.
internal object IdentityRejoinConstants {
    /**
     * The absolute limits (0.16, 0.18) are wider than the pending-same limits (0.06, 0.12).
     */
    const val REJOIN_ABSOLUTE_DX = 0.16f
    const val REJOIN_ABSOLUTE_FOOT = 0.18f
    const val REJOIN_PENDING_SAME_DX = 0.06f
    const val REJOIN_PENDING_SAME_FOOT = 0.12f
    /**
     * A count of frames, not milliseconds.
     */
    const val REJOIN_PENDING_FRAMES = 2
    const val REJOIN_DOM_ADV = 0.35f
    const val REJOIN_DOM_MARGIN = 0.1f
    const val REJOIN_STRONG_SUPPORT = 0.1f
    /**
     * Oppose thresholds are negative and sit below zero.
     */
    const val REJOIN_NEIGHBOR_OPPOSE = -0.1f
    const val REJOIN_PART_OPPOSE = -0.1f
    const val REJOIN_ADV_SIGNIFICANT = 0.15f
    const val REJOIN_WIN_A_HALF = 0.1f
    const val REJOIN_WIN_B_HALF = 0.12f
    /**
     * Milliseconds; 1500 is a quarter of SPLIT_RECLAIM_MAX_AGE_MS.
     */
    const val TRUSTED_CONTINUITY_MAX_AGE_MS = 1500L
    // How long after a split an identity may still reclaim its anchor.
    const val SPLIT_RECLAIM_MAX_AGE_MS = 6_000L
    // Dominant-continuity score and gap thresholds, and the two-candidate margin.
    const val CONT_DOMINANT = 0.55f
    const val GAP_DOMINANT = 0.25f
    const val TWO_CAND_SIGNIFICANT = 0.1f
}
