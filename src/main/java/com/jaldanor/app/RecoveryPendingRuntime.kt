/*
 * Holds trusted commits back while a recovery hypothesis is watched across frames. evaluate checks
 * each primary detection against the lost-subject anchor and the stored hypothesis box.
 * evaluateLocalRejoinHypothesis counts candidates on a separate rejoin path. Both confirm only
 * after enough consecutive agreeing frames and then call clear(), so a new recovery needs a fresh
 * activation.
 */
package com.jaldanor.app

import java.util.ArrayList
import kotlin.math.abs

/**
 * Tracks a recovery hypothesis over several frames and decides when a trusted
 * commit may proceed; every decision carries an audit line.
 */
class RecoveryPendingRuntime {
    /**
     * True while a recovery is pending. evaluate returns idleAudit() whenever this is false, and
     * activateFromInput does nothing while it is true.
     */
    private var active = false
    /**
     * Provenance that started the pending recovery, or LOCAL_REJOIN on the rejoin path; NONE when
     * idle.
     */
    private var source = "NONE"
    /**
     * Box that later frames must stay close to; while it is null, pendingMatch passes by default.
     */
    private var hypothesisBox: Box? = null
    /**
     * Consecutive qualifying frames; any failing frame on the evaluate path resets it to zero.
     */
    private var consecutive = 0
    /**
     * Set only through the local rejoin path and reported on its confirmed decision.
     */
    private var hypothesisDeadBorn = false

    /**
     * Starts a recovery only when idle. PROXY_DERIVED and FALLBACK_HOLD always qualify, other
     * provenances qualify only with staleDoor, and TRUSTED never does: ("TRUSTED", true) leaves
     * the runtime idle.
     */
    fun activateFromInput(provenance: String, staleDoor: Boolean = false) {
        if ((provenance == "PROXY_DERIVED" || provenance == "FALLBACK_HOLD" ||
                (staleDoor && provenance != "TRUSTED")) && !active
        ) {
            active = true; source = provenance; consecutive = 0; hypothesisBox = null
        }
    }

    fun evaluate(
        primary: Det,
        qualification: QualificationResult,
        evidence: EvidenceReport,
        nonDancerRisk: Boolean,
        anchors: SubjectTrackingAnchors,
        identityPick: PositionPick,
        cameraSlotOk: Boolean = false
    ): RecoveryPendingDecision {
        if (!active) return idleAudit()
        val anchor = anchors.lostSubjectAnchor ?: anchors.lastStrongBox
        // Slot tolerance: with anchor cx 0.50, a primary cx of 0.58 passes (0.08 ≤ 0.1) but 0.62
        // fails.
        val slotMatch = abs(primary.box.cx - anchor.cx) <= 0.1f &&
            abs(primary.box.y2 - anchor.y2) <= 0.16f
        // cameraSlotOk can open the slot gate, but only slotMatch adds a support point below.
        val trustedSlot = slotMatch || cameraSlotOk
        val pendingMatch = hypothesisBox?.let {
            abs(primary.box.cx - it.cx) <= 0.05f &&
                abs(primary.box.y2 - it.y2) <= 0.1f
        } ?: true
        // Every quality condition must hold together; a severe low-similarity rating on its own
        // blocks progress.
        val qualityOk = qualification.status != QualificationStatus.NO_CREDIBLE_SUBJECT_CANDIDATE &&
            evidence.strongOk && !nonDancerRisk && !evidence.geomFreeze &&
            evidence.lowSimSeverity != "severe"
        val supports = ArrayList<String>()
        var supportCount = 0
        if (slotMatch) { supportCount++; supports.add("trusted_slot") }
        if (evidence.sim >= 0.5f) { supportCount++; supports.add("identity") }
        if (evidence.neighborSupport.startsWith("neighborSupport=strong")) { supportCount++; supports.add("neighbor") }
        if (identityPick.identityContinuityAvailable && identityPick.identityContinuity >= 0.3f) {
            supportCount++; supports.add("trusted_geometry")
        }

        // Any position failure resets the count. WAIT_LOCAL_REJOIN means a hypothesis exists but
        // the detection moved away from it; otherwise the detection is outside the trusted slot.
        if (!trustedSlot || !pendingMatch) {
            consecutive = 0
            val pendingMismatchState = hypothesisBox != null && !pendingMatch
            val wait = if (pendingMismatchState) "WAIT_LOCAL_REJOIN" else "WAIT_TRUSTED_SLOT"
            return RecoveryPendingDecision(true, false,
                audit(wait, primary, trustedSlot, pendingMatch, qualityOk, supportCount, supports, wait))
        }
        if (!qualityOk || supportCount < 2) {
            consecutive = 0
            // Only the first such frame records the hypothesis, so it stays fixed while quality
            // keeps failing and later frames must match that box.
            if (hypothesisBox == null && trustedSlot) hypothesisBox = primary.box
            return RecoveryPendingDecision(true, false,
                audit("OBSERVING", primary, trustedSlot, pendingMatch, qualityOk, supportCount, supports, "BLOCK_TRUST"))
        }
        // A qualifying frame moves the hypothesis to itself, so the next frame is compared with
        // this one and not with the first.
        hypothesisBox = primary.box
        consecutive++
        if (consecutive < 3) {
            // Frames one and two return OBSERVING; the third consecutive qualifying frame
            // confirms.
            return RecoveryPendingDecision(true, false,
                audit("OBSERVING", primary, true, true, true, supportCount, supports, "BLOCK_TRUST"))
        }
        // Built before clear() so the audit still shows this source, hypothesis and count.
        val confirmed = audit("CONFIRMED", primary, true, true, true, supportCount, supports,
            "ALLOW_UNIFIED_TRUSTED_COMMIT", true)
        clear()
        return RecoveryPendingDecision(false, true, confirmed)
    }

    /**
     * When idle, starts an observing recovery with kind as its source. When already active, it
     * keeps the source and hypothesis but still resets the count.
     */
    fun onTemporaryOutput(kind: String): RecoveryPendingDecision {
        if (!active) { active = true; source = kind; hypothesisBox = null }
        consecutive = 0
        val audit = "state=OBSERVING active=T source=$source primary=NONE hypothesisCx=${
            hypothesisBox?.cx?.let { "%.3f".format(it) } ?: "NONE"
        } consecutive=0 required=3 positionOk=NA sameHypothesis=NA qualityOk=NA supportCount=0 supports=[] action=WAIT_DETECTION pendingIsSelector=F candidateCompetition=F trustedWrite=F"
        return RecoveryPendingDecision(true, false, audit)
    }

    /**
     * Ends any pending recovery as confirmed. trustedWrite changes only the audit action and flag,
     * because blocksTrustedCommit is false either way.
     */
    fun onLocalRejoinCommitted(trustedWrite: Boolean = true): RecoveryPendingDecision {
        val wasActive = active
        clear()
        return RecoveryPendingDecision(false, true,
            "state=CONFIRMED_BY_LOCAL_REJOIN active=${if (wasActive) "T" else "F"} source=LOCAL_REJOIN primary=LOCAL_REJOIN hypothesisCx=NONE consecutive=0 required=3 positionOk=NA sameHypothesis=NA qualityOk=NA supportCount=NA supports=[] action=${if (trustedWrite) "UNIFIED_TRUSTED_COMMIT" else "DEAD_RESCUE_CAMERA_ONLY"} pendingIsSelector=F candidateCompetition=F trustedWrite=${if (trustedWrite) "T" else "F"}")
    }

    fun hasLocalRejoinHypothesis(): Boolean = active && source == "LOCAL_REJOIN"

    /**
     * Counts frames on the rejoin path using the IdentityRejoinConstants tolerances and frame
     * count instead of the fixed values in evaluate.
     */
    fun evaluateLocalRejoinHypothesis(
        candidate: Det,
        physicalBasis: String,
        evidenceStillValid: Boolean,
        deadBorn: Boolean? = null
    ): RecoveryPendingDecision {
        val previous = hypothesisBox
        // With no previous box, sameHypothesis is false.
        val sameHypothesis = previous != null &&
            abs(candidate.box.cx - previous.cx) <= IdentityRejoinConstants.REJOIN_PENDING_SAME_DX &&
            abs(candidate.box.y2 - previous.y2) <= IdentityRejoinConstants.REJOIN_PENDING_SAME_FOOT
        // Invalid evidence resets the count but keeps the hypothesis box and the active state, and
        // it does not activate an idle runtime.
        if (!evidenceStillValid) {
            consecutive = 0
            val wait = "state=OBSERVING active=T source=LOCAL_REJOIN primary=LOCAL_REJOIN hypothesisCx=${
                previous?.cx?.let { "%.3f".format(it) } ?: "NONE"
            } consecutive=0 required=2 positionOk=${
                if (sameHypothesis) "T" else "F"
            } sameHypothesis=${if (sameHypothesis) "T" else "F"} qualityOk=F supportCount=0 supports=[] action=FOLLOW_ONLY_BLOCK_TRUST pendingIsSelector=F candidateCompetition=F trustedWrite=F physicalBasis=$physicalBasis${if (hypothesisDeadBorn) " deadBorn=T" else ""}"
            return RecoveryPendingDecision(true, false, wait)
        }
        // Continuing an existing rejoin: a nearby candidate extends the count, and a null deadBorn
        // keeps the earlier flag.
        if (active && source == "LOCAL_REJOIN") {
            if (sameHypothesis) {
                hypothesisBox = candidate.box
                consecutive++
                deadBorn?.let { hypothesisDeadBorn = it }
            } else {
                // Different position: restart the count at this candidate.
                hypothesisBox = candidate.box
                consecutive = 1
                // A deadBorn given here replaces the flag; null carries the old one over.
                hypothesisDeadBorn = deadBorn ?: hypothesisDeadBorn
            }
        } else {
            // Any other state, including a recovery from another source, is taken over and
            // restarted at one frame, with deadBorn defaulting to false.
            active = true; source = "LOCAL_REJOIN"; hypothesisBox = candidate.box; consecutive = 1
            hypothesisDeadBorn = deadBorn ?: false
        }
        if (consecutive < IdentityRejoinConstants.REJOIN_PENDING_FRAMES) {
            val audit = "state=OBSERVING active=T source=LOCAL_REJOIN primary=LOCAL_REJOIN hypothesisCx=%.3f consecutive=%d required=%d positionOk=T sameHypothesis=%s qualityOk=T supportCount=NA supports=[absolute_physical_pending] action=FOLLOW_ONLY_BLOCK_TRUST pendingIsSelector=F candidateCompetition=F trustedWrite=F physicalBasis=%s%s"
                .format(candidate.box.cx, consecutive, IdentityRejoinConstants.REJOIN_PENDING_FRAMES, if(sameHypothesis) "T" else "F", physicalBasis, if (hypothesisDeadBorn) " deadBorn=T" else "")
            return RecoveryPendingDecision(true, false, audit)
        }
        // A dead-born hypothesis still confirms, but its audit names DEAD_BORN_NO_TRUST with
        // trustedWrite=F; callers must read the deadBorn field to tell the two cases apart.
        val confirmed = "state=CONFIRMED active=T source=LOCAL_REJOIN primary=LOCAL_REJOIN hypothesisCx=%.3f consecutive=%d required=%d positionOk=T sameHypothesis=T qualityOk=T supportCount=NA supports=[absolute_physical_multiframe] action=%s pendingIsSelector=F candidateCompetition=F trustedWrite=%s physicalBasis=%s"
            .format(candidate.box.cx, consecutive, IdentityRejoinConstants.REJOIN_PENDING_FRAMES, if (hypothesisDeadBorn) "DEAD_BORN_NO_TRUST" else "ALLOW_UNIFIED_TRUSTED_COMMIT", if (hypothesisDeadBorn) "F" else "T", physicalBasis)
        // Captured first because clear() resets the flag.
        val deadBornDecision = hypothesisDeadBorn
        clear()
        return RecoveryPendingDecision(false, true, confirmed, deadBornDecision)
    }

    /**
     * Also returned by evaluate whenever no recovery is active.
     */
    fun idleAudit() = RecoveryPendingDecision(false, false,
        "state=IDLE active=F source=NONE primary=NONE hypothesisCx=NONE consecutive=0 required=3 positionOk=NA sameHypothesis=NA qualityOk=NA supportCount=0 supports=[] action=NONE pendingIsSelector=F candidateCompetition=F trustedWrite=F")

    /**
     * String templates fill in source, consecutive and action before format runs; format then
     * fills in the cx values, the three T/F flags and the supports joined by +.
     */
    private fun audit(state: String, primary: Det, trustedSlot: Boolean, pending: Boolean, qualityOk: Boolean,
                      supportCount: Int, supports: List<String>, action: String, trustedWrite: Boolean = false): String =
        "state=$state active=T source=$source primaryCx=%.3f hypothesisCx=%s consecutive=$consecutive required=3 positionOk=%s sameHypothesis=%s qualityOk=%s supportCount=$supportCount supports=[%s] action=$action pendingIsSelector=F candidateCompetition=F trustedWrite=${if (trustedWrite) "T" else "F"}"
            .format(primary.box.cx, hypothesisBox?.cx?.let { "%.3f".format(it) } ?: "NONE",
                if (trustedSlot) "T" else "F", if (pending) "T" else "F", if (qualityOk) "T" else "F",
                supports.joinToString("+"))

    private fun clear() { active = false; source = "NONE"; hypothesisBox = null; consecutive = 0; hypothesisDeadBorn = false }
}
