package com.jaldanor.app

/**
 * Single source of truth for candidate qualification.
 *
 * Output is a `QualificationResult`:
 *  - status = NO_CREDIBLE_SUBJECT_CANDIDATE  → hard veto.
 *  - status = FOLLOW_ONLY_PRIMARY            → qualified, but not credible as primary.
 *  - status = CREDIBLE_PRIMARY               → trusted local primary.
 */
object CandidateQualificationReviewer {
    /**
     * Hard vetoes → NO_CREDIBLE_SUBJECT_CANDIDATE.
     * Any downgrade reason → FOLLOW_ONLY_PRIMARY.
     * Otherwise → CREDIBLE_PRIMARY.
     */
    fun review(
        pick: PositionPick,
        evid: EvidenceReport,
        nonDancerRisk: Boolean,
        inputProvenance: String,
        prevBox: Box? = null,
    ): QualificationResult {
        // Vetoes are collected first and returned alone, so a vetoed result never carries
        // downgrade reasons.
        val vetoReasons = mutableListOf<String>()
        if (nonDancerRisk) vetoReasons += "non_dancer"
        if (evid.geomFreeze) vetoReasons += "geometry_freeze"
        if (evid.lowSimSeverity == "severe" && !evid.lowSimVetoSuppressed) vetoReasons += "low_sim_severe"
        // Matching is by prefix, so any suffixed form of these reasons also vetoes.
        if (evid.effectiveReasons.any {
                it.startsWith("roster_veto") || it.startsWith("part_veto") ||
                    it.startsWith("occluder_conflict") || it.startsWith("size_mismatch")
            }
        ) vetoReasons += "identity_counter_evidence"

        // Weak identity continuity that also trails the alternative counts as counter-evidence.
        if (pick.identityContinuityAvailable && pick.identityContinuity < 0.3f &&
            pick.identityContinuityGap < 0f
        ) vetoReasons += "identity_geometry_loses"

        if (vetoReasons.isNotEmpty()) {
            // distinct() drops repeated reasons and keeps first-seen order.
            return QualificationResult(QualificationStatus.NO_CREDIBLE_SUBJECT_CANDIDATE, vetoReasons.distinct())
        }

        // Not vetoed → FOLLOW_ONLY_PRIMARY unless it earns CREDIBLE_PRIMARY.
        val downgrade = mutableListOf<String>()
        if (!evid.strongOk) downgrade += "evidence_not_strong"
        if (!pick.identityContinuityAvailable) downgrade += "trusted_continuity_stale"

        // Origin checks apply only while their feature flags are on.
        val isDetRisk =
            FeatureFlags.vlmOnlyDowngrade && (pick.candidate?.origin == DetOrigin.VLM_ONLY)
        if (isDetRisk) downgrade += "vlm_only_geometry"
        if (FeatureFlags.lowconfRescue && pick.candidate?.origin == DetOrigin.LOW_CONF_RESCUE) {
            downgrade += "lowconf_rescue_geometry"
        }
        // A candidate with no overlap at all with the previous box downgrades; skipped when either
        // box is absent.
        if (FeatureFlags.iouStrongVeto && prevBox != null && pick.candidate != null &&
            ContinuitySelector.iou(pick.candidate.box, prevBox) <= 0f
        ) downgrade += "zero_iou_with_prev"

        if (FeatureFlags.neighborTopology && evid.neighborTopologyMismatch) {
            downgrade += "neighbor_topology_mismatch"
        }

        // Untrusted input may be credible only when its identity continuity is
        // available, strongly evidenced, and not trailing the alternative.
        if (inputProvenance != "TRUSTED" && !(pick.identityContinuityAvailable && evid.strongOk &&
                pick.identityContinuity >= 0.55f && pick.identityContinuityGap >= 0f)
        ) downgrade += "follow_derived_camera_only"

        // Every downgrade reason is reported, not just the first.
        if (downgrade.isNotEmpty()) {
            return QualificationResult(QualificationStatus.FOLLOW_ONLY_PRIMARY, downgrade.distinct())
        }
        // CREDIBLE_PRIMARY always carries this single fixed reason.
        return QualificationResult(QualificationStatus.CREDIBLE_PRIMARY, listOf("trusted_local_primary"))
    }
}
