/*
 * Decides, without changing any tracker state, whether tracking should move from the current
 * primary detection to another detection in the same frame. `tryLocalRejoin` scores every other
 * detection against the primary on subject, roster, part, neighbor and position deltas, and keeps
 * the best one. That best candidate then passes through a strong-opposition check and one of three
 * decision paths: dead-mode structural rescue, non-dominant evidence, or a dominant-continuity
 * override. Every exit builds a `Result` that carries the chosen detection or null, whether the
 * caller must confirm over several frames, and a short log plus a long audit string that share the
 * `auditHead` prefix. The private helpers compute windows, the best roster match, and averaged
 * part and neighbor correlations; `hasDominantContinuity` is internal so other code can reuse the
 * same dominance test.
 */
package com.jaldanor.app

/**
 * Stateless evaluator for local candidate rejoin.
 */
object LocalRejoinEvaluator {

    /**
     * Every return path that sets `recovery` to null also sets `requiresPending` false, so three
     * outcomes are possible. Null means reject. Non-null with `requiresPending` true means the
     * caller must hold the candidate for multi-frame confirmation. Non-null with `requiresPending`
     * false means switch now. Only the dead-mode structural pending path sets `deadBornPending`.
     */
    class Result(
        val recovery: Det?,
        val requiresPending: Boolean,
        val log: String,
        val audit: String,
        /** True for a DEAD-mode structural candidate that is held pending for
         * multi-frame confirmation before a DEAD rescue commits. */
        val deadBornPending: Boolean = false
    )

    /**
     * Pure evaluation of local candidate rejoin.
     * Returns a [Result] with the rejoin decision (pending/switch/reject)
     * for the caller to handle — no tracker mutations happen here.
     */
    fun tryLocalRejoin(
        primary: Det,
        frameDets: List<Det>,
        identity: SubjectIdentityProfile,
        anchors: SubjectTrackingAnchors,
        cam: TrackingState,
        profile: SceneProfile,
        identityContScore: Float,
        identityContGap: Float,
        identityContinuityAvailable: Boolean,
        identityContinuityBasis: String,
        staleCameraPicked: Boolean,
        cameraContScore: Float,
        cameraContGap: Float,
        primaryEligibleForDominant: Boolean,
        memberSeen: LongArray,
        tNow: Long,
        deadMode: Boolean = false,
        deadVeto: ContinuousSubjectTrackerV2.DeadSwitchVeto? = null
    ): Result {
        /**
         * When there is no lost anchor this is null. Window A is then empty, and `dPos` is 0 for
         * every candidate.
         */
        val anchorCx = anchors.lostSubjectAnchor?.cx

        /**
         * A primary without a histogram scores 0, so each candidate's `dSubj` then equals its own
         * subject similarity.
         */
        val priSubj = primary.hist?.let { subjSim(identity, primary, false) } ?: 0f
        /**
         * Returns slot -1 and 0 when the primary has no histogram or no roster entry correlates
         * above 0.
         */
        val (bestSlot, bestRosterSim) = bestRosterMatch(profile, primary.hist)
        /**
         * Slot -1 fails the indices check. The absolute difference means a timestamp up to 4000 ms
         * on either side of `tNow` counts as recent.
         */
        val rosterSeenRecent = bestSlot in memberSeen.indices &&
            kotlin.math.abs(tNow - memberSeen[bestSlot]) <= 4_000L
        /**
         * The roster must beat the subject by more than 0.15. For example, with `priSubj` 0.40 the
         * roster similarity must exceed 0.55, and that slot must also have been seen recently.
         */
        val rosterBeatsSubject = bestRosterSim > priSubj + 0.15f && rosterSeenRecent
        val primaryLooksOccluder = primary.hist?.let {
            EvidenceEvaluator.isOccluder(it, profile)
        } ?: false
        val primaryIsNonDancer = profile.isNonDancer(primary.box)
        /**
         * Either a box-size mismatch against the identity or an occluder-like histogram marks the
         * primary's geometry as risky.
         */
        val primaryGeomRisk = EvidenceEvaluator.sizeMismatch(primary.box, identity) || primaryLooksOccluder
        val primaryPart = partMatch(identity, primary)
        val primaryNbr = neighborMatch(anchors, frameDets, profile, primary)
        /**
         * This aggregate is only consulted by the dominant-continuity override, where at least one
         * counter signal is required.
         */
        val primaryHasCounterEvidence =
            rosterBeatsSubject || primaryLooksOccluder || primaryIsNonDancer || primaryGeomRisk
        val priCont = ContinuitySelector.continuity(primary.box, cam.cameraFollowBox)
        /**
         * NaN is printed as NA by `fmt` when identity continuity is unavailable.
         */
        val priContDisplay = if (identityContinuityAvailable) identityContScore else Float.NaN
        /**
         * Uses reference identity, so an equal but distinct `Det` is not matched. It gives -1,
         * shown as UNKNOWN in the audit, when the primary is not in the list.
         */
        val primaryIdx = frameDets.indexOfFirst { it === primary }
        /**
         * The window counts are audit-only. Windows A and B can overlap, so one detection may be
         * counted in both.
         */
        val windowACount = frameDets.count { it !== primary && it.hist != null && isInWindowA(anchorCx, it) }
        val windowBCount = frameDets.count { it !== primary && it.hist != null && isInWindowB(primary, cam, it) }

        val allCands = mutableListOf<String>()
        /**
         * The physical reference is the lost anchor when present, else the last strong box. Its
         * age is measured from `lastStrongTime` in both cases.
         */
        val anchorForPhysical = anchors.lostSubjectAnchor ?: anchors.lastStrongBox
        val absolutePhysicalBasis = if (anchors.lostSubjectAnchor != null) {
            "LOST_ANCHOR"
        } else {
            "LAST_STRONG"
        }
        /**
         * `abs` makes the age non-negative even if `lastStrongTime` is ahead of `tNow`.
         */
        val absoluteReferenceAgeMs = kotlin.math.abs(tNow - anchors.lastStrongTime)
        var bestWin = ""
        /**
         * Starting at negative infinity lets the first scored candidate always become best. A NaN
         * score would never win, because the comparison is false.
         */
        var bestScore = Float.NEGATIVE_INFINITY
        var bestAdv = -1f
        var bestSupportCount = 0
        var bestIndepSupport = 0
        var bestDet: Det? = null
        var absoluteRejectedCount = 0
        var bestCandSubj = 0f     // for support-floor in switch
        var bestCandPart = Float.NaN
        var bestCandNbr = Float.NaN
        /**
         * These sentinels are only read after a best candidate exists, since an empty result
         * returns earlier.
         */
        var bestCandDx = Float.MAX_VALUE
        var bestCandFoot = Float.MAX_VALUE
        // Best candidate's channel deltas
        var bestDProf = 0f
        /**
         * Each delta is candidate minus primary on one channel, so positive favours the candidate.
         */
        var bestDPart = 0f
        var bestDNbr = 0f
        var bestDPos = 0f
        /**
         * These two counts only select the reject reason when no dead-mode candidate survives.
         */
        var deadVetoedCount = 0
        var deadPosNotForwardCount = 0

        /**
         * `idx` is the position in `frameDets` and is what the audit shows as `#idx`.
         */
        for ((idx, det) in frameDets.withIndex()) {
            if (det === primary) continue
            val h = det.hist
            // Window A, near the anchor, takes precedence over window B when both match.
            val w = windowOf(anchorCx, primary, cam, det)
            // The physical gate compares horizontal centre and bottom edge (`y2`, the foot) with
            // the reference box.
            val absoluteDxDiag = kotlin.math.abs(det.box.cx - anchorForPhysical.cx)
            val absoluteFootDiag = kotlin.math.abs(det.box.y2 - anchorForPhysical.y2)
            val absolutePhysicalAllowed =
                absoluteDxDiag <= IdentityRejoinConstants.REJOIN_ABSOLUTE_DX &&
                    absoluteFootDiag <= IdentityRejoinConstants.REJOIN_ABSOLUTE_FOOT
            // Reasons are checked in order: missing histogram, then outside both windows, then
            // physical distance. The counter only counts candidates that failed on physical
            // distance alone.
            if (h == null || w == null || !absolutePhysicalAllowed) {
                val ineligibleReason = when {
                    h == null -> "hist_null"
                    w == null -> "outside_A_B"
                    else -> "absolute_physical_implausible"
                }
                if (h != null && w != null && !absolutePhysicalAllowed) absoluteRejectedCount++
                allCands.add(
                    "#$idx(cx=${det.box.cx.fmt()},winA=${if (isInWindowA(anchorCx, det)) "T" else "F"}," +
                        "winB=${if (isInWindowB(primary, cam, det)) "T" else "F"}," +
                        "eligible=F,reason=$ineligibleReason," +
                        "absoluteBasis=$absolutePhysicalBasis," +
                        "absoluteDx=${absoluteDxDiag.fmt()}," +
                        "footDelta=${absoluteFootDiag.fmt()}," +
                        "referenceAgeMs=$absoluteReferenceAgeMs," +
                        "cameraLocal=${if (kotlin.math.abs(det.box.cx - cam.focusCx) <= 0.33f) "T" else "F"})"
                )
                // Ineligible candidates are logged but never scored.
                continue
            }
            // Passing false matches the primary's `subjSim` call, so the two scores are
            // comparable.
            val cSubj = subjSim(identity, det, false)
            val dSubj = cSubj - priSubj
            val cPart = partMatch(identity, det)
            // If either side lacks parts, the channel contributes 0 instead of NaN.
            val dPart = if (cPart.isNaN() || primaryPart.isNaN()) 0f else cPart - primaryPart
            val cNbr = neighborMatch(anchors, frameDets, profile, det)
            val dNbr = if (cNbr.isNaN() || primaryNbr.isNaN()) 0f else cNbr - primaryNbr
            // Positive when the candidate is closer to the anchor than the primary is. For
            // example, with anchor 0.50, primary 0.70 and candidate 0.55, `dPos` = 0.20 − 0.05 =
            // 0.15.
            val dPos = if (anchorCx != null) {
                kotlin.math.abs(primary.box.cx - anchorCx) -
                    kotlin.math.abs(det.box.cx - anchorCx)
            } else 0f
            val (_, cRosterSim) = bestRosterMatch(profile, h)
            // The sign is reversed relative to the other deltas. It is positive when the primary
            // correlates more strongly with its best roster entry than the candidate does with its
            // own.
            val dRoster = bestRosterSim - cRosterSim
            // +1 when only the primary is flagged as a non-dancer, −1 when only the candidate is,
            // 0 otherwise.
            val nonDancerD =
                (if (primaryIsNonDancer) 1f else 0f) -
                    (if (profile.isNonDancer(det.box)) 1f else 0f)
            // Position adds only when it favours the candidate, weighted 0.3, and non-dancer
            // contributes 0.2. For example, `dSubj` 0.10, `dRoster` 0.05 and `dPos` 0.15 give
            // `adv` = 0.15 + 0.045 = 0.195.
            val cAdv = (dSubj + dRoster + dPart + dNbr + nonDancerD * 0.2f).let {
                if (dPos > 0f) it + dPos * 0.3f else it
            }
            // The count ranges 0 to 5: one point per channel whose delta reaches the
            // strong-support threshold.
            var cSupport = 0
            if (dSubj >= IdentityRejoinConstants.REJOIN_STRONG_SUPPORT) cSupport++
            if (dRoster >= IdentityRejoinConstants.REJOIN_STRONG_SUPPORT) cSupport++
            if (dPart >= IdentityRejoinConstants.REJOIN_STRONG_SUPPORT) cSupport++
            if (dNbr >= IdentityRejoinConstants.REJOIN_STRONG_SUPPORT) cSupport++
            if (dPos >= IdentityRejoinConstants.REJOIN_STRONG_SUPPORT) cSupport++
            // Independent support: when only subject-derived channels (subject/roster/part) gave
            // support, position and neighbor gave none, and either of them opposes the candidate,
            // the independent support is zero.
            val anyPosNbrIndep = (dNbr >= 0.10f) || (dPos >= 0.10f)
            // Support is zeroed only when some subject-derived channel is at least 0.10, neither
            // neighbor nor position is at least 0.10, and neighbor is at most −0.10 or position at
            // most −0.08. For example, `dSubj` 0.2, `dNbr` 0 and `dPos` −0.1 give 0.
            val anySubjDependent = (dSubj >= 0.10f) || (dRoster >= 0.10f) || (dPart >= 0.10f)
            val indepOpposed = (dNbr <= -0.10f) || (dPos <= -0.08f)
            val indepPass = !anySubjDependent || anyPosNbrIndep || !indepOpposed
            val cIndepSupport = if (indepPass) cSupport else 0
            // Every eligible candidate is logged here, before any dead-mode veto or skip below.
            allCands.add(
                "#$idx(cx=${det.box.cx.fmt()},winA=${if (isInWindowA(anchorCx, det)) "T" else "F"}," +
                    "winB=${if (isInWindowB(primary, cam, det)) "T" else "F"}," +
                    "eligible=T,win=$w," +
                    "absolutePhysical=T,absoluteBasis=$absolutePhysicalBasis," +
                    "absoluteDx=${absoluteDxDiag.fmt()},footDelta=${absoluteFootDiag.fmt()}," +
                    "referenceAgeMs=$absoluteReferenceAgeMs," +
                    "subject=${cSubj.fmt()},part=${cPart.fmt()},roster=${cRosterSim.fmt()}," +
                    "cameraGeometry=${ContinuitySelector.continuity(det.box, cam.cameraFollowBox).fmt()}," +
                    "identityGeometry=${if (identityContinuityAvailable) ContinuitySelector.continuity(det.box, cam.trustedTrackBox).fmt() else "NA"}," +
                    "dProf=${dSubj.fmt()},dPart=${dPart.fmt()},dRoster=${dRoster.fmt()}," +
                    "dNbr=${dNbr.fmt()},dPos=${dPos.fmt()},adv=${cAdv.fmt()}," +
                    "support=$cSupport,supportFloor=${if (cSubj >= 0.50f) "T" else "F"})"
            )
            // Track best candidate — branch on deadMode for structural scoring
            val cScore: Float
            // Dead mode ranks by structure only, so appearance deltas do not affect which
            // candidate wins there.
            if (deadMode) {
                // Candidates vetoed by the dead-switch verifier are never ranked.
                if (FeatureFlags.deadSwitchVerify && deadVeto != null && deadVeto.vetoed(tNow, det.box)) {
                    // This count makes `dead_target_unverified` the reason when no candidate
                    // remains.
                    deadVetoedCount++
                    continue
                }
                // Rank dead candidates by position advantage plus neighbor advantage.
                if (!(dPos > 0.02f)) {
                    // Only candidates more than 0.02 closer to the anchor than the primary are
                    // ranked in dead mode.
                    deadPosNotForwardCount++
                    continue
                }
                // `dNbr` is already 0 when either neighbor score is NaN, so position alone can
                // carry the score.
                cScore = dPos + dNbr
            } else {
                cScore = cAdv
            }
            // Strict `>` keeps the earliest candidate in frame order on ties.
            if (cScore > bestScore) {
                bestScore = cScore
                bestAdv = cAdv
                bestSupportCount = cSupport
                bestIndepSupport = cIndepSupport
                bestDet = det
                bestWin = w
                bestCandSubj = cSubj
                bestCandPart = cPart
                bestCandNbr = cNbr
                bestCandDx = absoluteDxDiag
                bestCandFoot = absoluteFootDiag
                bestDProf = dSubj
                bestDPart = dPart
                bestDNbr = dNbr
                bestDPos = dPos
            }
        }

        /**
         * This repeats the camera clause of `hasDominantContinuity`. It picks the audit basis
         * label and also widens `primaryDominantEligible`.
         */
        val staleCameraBasis =
            !identityContinuityAvailable &&
                staleCameraPicked &&
                cameraContScore >= IdentityRejoinConstants.CONT_DOMINANT &&
                cameraContGap >= IdentityRejoinConstants.GAP_DOMINANT
        /**
         * The result chooses between the dead/non-dominant paths and the override path below.
         */
        val dominantContinuity = hasDominantContinuity(
            primaryEligible = primaryEligibleForDominant,
            identityContinuityAvailable = identityContinuityAvailable,
            identityContScore = identityContScore,
            identityContGap = identityContGap,
            staleCameraPicked = staleCameraPicked,
            cameraContScore = cameraContScore,
            cameraContGap = cameraContGap
        )
        val dominantBasis = if (staleCameraBasis) {
            "STALE_CAMERA_PHYSICAL(cameraCont=${cameraContScore.fmt()},cameraGap=${cameraContGap.fmt()})"
        } else {
            identityContinuityBasis
        }
        /**
         * This value is only printed in the audit head.
         */
        val primaryDominantEligible = primaryEligibleForDominant || staleCameraBasis
        /**
         * The dead-mode label appears in the audit only when the dead-rescue flag is on.
         */
        val deadModeLabel = if (FeatureFlags.deadRescue) {
            "deadMode=${if (deadMode) "T" else "F"} "
        } else {
            ""
        }
        /**
         * This shared prefix starts every audit string returned below.
         */
        val auditHead = "attempted=T ${deadModeLabel}windowA=$windowACount windowB=$windowBCount candidates=[${allCands.joinToString(";")}] primary=#${if (primaryIdx >= 0) primaryIdx else "UNKNOWN"}(subject=${priSubj.fmt()},part=${primaryPart.fmt()},roster=${bestRosterSim.fmt()},cameraGeometry=${priCont.fmt()},identityGeometry=${priContDisplay.fmt()},counterRoster=${if (rosterBeatsSubject) "T" else "F"},occluder=${if (primaryLooksOccluder) "T" else "F"},nonDancer=${if (primaryIsNonDancer) "T" else "F"},geomRisk=${if (primaryGeomRisk) "T" else "F"}) primaryDominantEligible=${if (primaryDominantEligible) "T" else "F"}"

        /**
         * No candidate was ranked, either because none was eligible or because all were skipped in
         * dead mode.
         */
        if (bestDet == null) {
            // Dead-mode reasons take precedence over the physical-distance reason, and the veto
            // reason comes first.
            val noCandidateReason = when {
                deadMode && deadVetoedCount > 0 ->
                    "dead_target_unverified"
                deadMode && deadPosNotForwardCount > 0 ->
                    "dead_pos_not_forward"
                absoluteRejectedCount > 0 ->
                    "absolute_physical_implausible"
                else ->
                    "no_candidate_in_window"
            }
            // The log line keeps a fixed reason, while the audit carries the specific one.
            return Result(
                recovery = null,
                requiresPending = false,
                log = "localRejoin=reject(win=- adv=0.00 support=0 reason=no_candidate_in_window)",
                audit = "$auditHead dominantContinuity=${if (dominantContinuity) "T" else "F"} dominantBasis=$dominantBasis result=REJECT reason=$noCandidateReason absoluteRejected=$absoluteRejectedCount"
            )
        }

        /**
         * The independent count is shown only when the flag is on and it differs from the raw
         * count.
         */
        val indepSupportSuffix =
            if (FeatureFlags.rejoinSupportIndependentChannels && bestIndepSupport != bestSupportCount) {
                " indepSupport=$bestIndepSupport"
            } else {
                ""
            }
        /**
         * The primary stays plausible at subject similarity 0.50 or more. With the flag on, it
         * stops being plausible when the candidate's subject is at least as good and the primary
         * has roster, occluder or non-dancer counter evidence (geometry risk alone does not
         * count).
         */
        val primaryStillPlausible =
            priSubj >= 0.50f &&
                !(
                    FeatureFlags.rejoinCounterEvidenceBeatsPlausible &&
                        bestDProf >= 0f &&
                        (rosterBeatsSubject || primaryLooksOccluder || primaryIsNonDancer)
                    )
        val bestCandIsStrongSubject = bestCandSubj >= 0.50f
        /**
         * A stale reference disables position opposition and direct physical acceptance.
         */
        val candidateReferenceFresh = absoluteReferenceAgeMs <= IdentityRejoinConstants.TRUSTED_CONTINUITY_MAX_AGE_MS
        /**
         * Part opposition is trusted only when both part scores exist and neither box has a size
         * risk.
         */
        val partComparable =
            !bestCandPart.isNaN() &&
                !primaryPart.isNaN() &&
                !primaryGeomRisk &&
                !EvidenceEvaluator.sizeMismatch(bestDet.box, identity)
        /**
         * Neighbor opposition is trusted only within 4000 ms of the last strong time.
         */
        val neighborComparable =
            !bestCandNbr.isNaN() &&
                !primaryNbr.isNaN() &&
                absoluteReferenceAgeMs <= 4_000L
        val positionOpposition =
            candidateReferenceFresh &&
                bestDPos <= -0.08f
        val partOpposition =
            partComparable &&
                bestDPart <= IdentityRejoinConstants.REJOIN_PART_OPPOSE
        val neighborOpposition =
            neighborComparable &&
                bestDNbr <= IdentityRejoinConstants.REJOIN_NEIGHBOR_OPPOSE
        /**
         * Opposition dimensions only ever argue against the candidate, never for it.
         */
        val reliableOppositionDimensionCount = listOf(
            positionOpposition,
            partOpposition,
            neighborOpposition
        ).count { it }
        /**
         * Position opposition must always be present. Any count of 3 also includes position, so
         * rejection happens whenever position and at least one of part or neighbor oppose.
         */
        val reliableStrongOpposition =
            (positionOpposition && (partOpposition || neighborOpposition)) ||
                reliableOppositionDimensionCount >= 3
        /**
         * Direct physical acceptance needs window A, a centre within 0.10 and a foot within 0.14
         * of the reference, and a fresh reference.
         */
        val directCandidatePhysical =
            bestWin == "A" &&
                bestCandDx <= 0.10f &&
                bestCandFoot <= 0.14f &&
                candidateReferenceFresh
        /**
         * This is audit text only and does not affect the decision.
         */
        val physicalBasis =
            "$absolutePhysicalBasis(" +
                "ageMs=$absoluteReferenceAgeMs," +
                "dx=${bestCandDx.fmt()}," +
                "foot=${bestCandFoot.fmt()}," +
                "win=$bestWin," +
                "direct=${if (directCandidatePhysical) "T" else "F"})"
        /**
         * `recCanStrong`, `allDimsStronger` and `domAdv` are only used by the dominant-continuity
         * override.
         */
        val recCanStrong = bestCandSubj >= 0.55f
        /**
         * Position need only be non-negative, while profile, part and neighbor each need 0.10.
         */
        val allDimsStronger = bestDProf >= 0.10f && bestDPart >= 0.10f && bestDNbr >= 0.10f && bestDPos >= 0f
        val domAdv = bestAdv >= IdentityRejoinConstants.REJOIN_DOM_ADV
        /**
         * These shared stats are appended to every non-empty log line.
         */
        val dctStatsStr = (
            "recSubj=%.2f priCont=%.2f gap=%.2f priSubj=%.2f" +
                " dProf=%.2f dPart=%.2f dNbr=%.2f dPos=%.2f" +
                " priCounter[roster=%b occ=%b non=%b geom=%b]"
            ).format(
            bestCandSubj, identityContScore, identityContGap, priSubj,
            bestDProf, bestDPart, bestDNbr, bestDPos,
            rosterBeatsSubject, primaryLooksOccluder, primaryIsNonDancer, primaryGeomRisk
        )
        val oppositionSummary =
            "[position=${if (positionOpposition) "reliable" else "neutral"}," +
                "part=${if (partOpposition) "reliable" else "neutral"}," +
                "neighbor=${if (neighborOpposition) "reliable" else "neutral"}]"

        /**
         * The opposition check runs before every decision path, including dead mode.
         */
        if (reliableStrongOpposition) {
            return Result(
                recovery = null,
                requiresPending = false,
                log = "localRejoin=reject(win=%s adv=%.2f support=%d reason=reliable_strong_opposition %s)"
                    .format(bestWin, bestAdv, bestSupportCount, dctStatsStr),
                audit = "$auditHead dominantContinuity=${if (dominantContinuity) "T" else "F"} dominantBasis=$dominantBasis result=REJECT reason=reliable_strong_opposition physicalBasis=$physicalBasis opposition=$oppositionSummary"
            )
        }

        // DEAD mode: structural rescue driven by position and neighbor advantage
        if (!dominantContinuity && deadMode) {
            // This repeats the ranking filter, since only forward candidates are ranked in dead
            // mode.
            val dPosIsForward = bestDPos > 0.02f
            // Position support uses the forward margin when relaxed, otherwise 0.10
            val deadPosSupport = if (FeatureFlags.deadRescueRelaxed) bestDPos > 0.02f else bestDPos >= 0.10f
            val deadSupportCount = (if (deadPosSupport) 1 else 0) +
                (if (bestDNbr >= 0.10f) 1 else 0)
            val deadStructAdv = bestDPos + bestDNbr
            val deadSignificantAdv = deadStructAdv >= 0.15f
            // One structural support suffices with a fresh reference or relaxed mode; otherwise
            // both position and neighbor must support. For example, `dPos` 0.12 and `dNbr` 0.05
            // give support 1 and `structAdv` 0.17, which passes only with a fresh reference or
            // relaxed mode.
            val deadRequiredSupport = if (candidateReferenceFresh || FeatureFlags.deadRescueRelaxed) 1 else 2
            val deadDirectStructural =
                dPosIsForward &&
                    deadSupportCount >= deadRequiredSupport &&
                    deadSignificantAdv &&
                    !primaryStillPlausible
            // A dead-mode rescue never switches immediately; it always returns pending with
            // `deadBornPending` set.
            if (deadDirectStructural) {
                return Result(
                    recovery = bestDet,
                    requiresPending = true,
                    log = "localRejoin=pending(win=%s adv=%.2f support=%d reason=dead_structural_needs_multiframe structAdv=%.2f %s recCx=%.2f)"
                        .format(bestWin, bestAdv, deadSupportCount, deadStructAdv, dctStatsStr, bestDet.box.cx),
                    audit = "$auditHead dominantContinuity=F dominantBasis=$dominantBasis result=PENDING reason=dead_structural_needs_multiframe structAdv=${deadStructAdv.fmt()} structSupport=$deadSupportCount structNeed=$deadRequiredSupport physicalBasis=$physicalBasis",
                    deadBornPending = true
                )
            }
            // Every failed condition is named, joined by '+'.
            val deadRejectReason = buildString {
                if (!dPosIsForward) append("dead_pos_not_forward")
                if (deadSupportCount < deadRequiredSupport) append("${if (isNotEmpty()) "+" else ""}dead_no_struct_support")
                if (deadStructAdv < 0.15f) append("${if (isNotEmpty()) "+" else ""}dead_struct_adv_not_significant")
                if (primaryStillPlausible) append("${if (isNotEmpty()) "+" else ""}primary_still_plausible")
            }
            return Result(recovery = null, requiresPending = false,
                log = "localRejoin=reject(win=%s adv=%.2f support=%d reason=dead_insufficient %s)"
                    .format(bestWin, bestAdv, deadSupportCount, dctStatsStr),
                audit = "$auditHead dominantContinuity=F dominantBasis=$dominantBasis result=REJECT reason=$deadRejectReason structAdv=${deadStructAdv.fmt()} structSupport=$deadSupportCount structNeed=$deadRequiredSupport"
            )
        }

        /**
         * On the non-dominant path the candidate must clear every evidence gate, and then physical
         * proximity decides between pending and switch.
         */
        if (!dominantContinuity) {
            val independentSupport =
                if (FeatureFlags.rejoinSupportIndependentChannels) bestIndepSupport
                else bestSupportCount
            // A stale reference needs two supports. Only this check uses the independent count
            // when the flag is on; `bestSupportCount` below stays raw.
            val staleSupportOk =
                !FeatureFlags.rejoinStaleNeedsTwoSupports ||
                    candidateReferenceFresh ||
                    independentSupport >= 2
            val rejoinAllow = bestCandIsStrongSubject &&
                bestAdv >= IdentityRejoinConstants.REJOIN_ADV_SIGNIFICANT &&
                bestSupportCount >= 1 &&
                staleSupportOk &&
                !primaryStillPlausible
            // The reject reason lists every failed gate, joined by '+'.
            if (!rejoinAllow) {
                val rejoinRejectReason = buildString {
                    if (!bestCandIsStrongSubject) append("support_floor_fail")
                    if (bestAdv < IdentityRejoinConstants.REJOIN_ADV_SIGNIFICANT) append("${if (isNotEmpty()) "+" else ""}adv_not_significant")
                    if (bestSupportCount < 1) append("${if (isNotEmpty()) "+" else ""}no_strong_support")
                    if (!staleSupportOk) append("${if (isNotEmpty()) "+" else ""}stale_anchor_needs_two_supports")
                    if (primaryStillPlausible) append("${if (isNotEmpty()) "+" else ""}primary_still_plausible")
                }
                return Result(recovery = null, requiresPending = false,
                    log = "localRejoin=reject(win=%s adv=%.2f support=%d reason=insufficient_evidence %s)"
                        .format(bestWin, bestAdv, bestSupportCount, dctStatsStr),
                    audit = "$auditHead dominantContinuity=F dominantBasis=$dominantBasis result=REJECT reason=$rejoinRejectReason supportFloor=${if (bestCandIsStrongSubject) "T" else "F"}$indepSupportSuffix"
                )
            }
            // Evidence is sufficient but the candidate is not directly at the reference, so the
            // caller confirms over several frames.
            if (!directCandidatePhysical) {
                return Result(
                    recovery = bestDet,
                    requiresPending = true,
                    log = "localRejoin=pending(win=%s adv=%.2f support=%d reason=absolute_physical_needs_multiframe %s recCx=%.2f)"
                        .format(bestWin, bestAdv, bestSupportCount, dctStatsStr, bestDet.box.cx),
                    audit = "$auditHead dominantContinuity=F dominantBasis=$dominantBasis result=PENDING reason=absolute_physical_needs_multiframe physicalBasis=$physicalBasis opposition=$oppositionSummary"
                )
            }
            // With multi-frame commit on, even a direct physical match waits for confirmation.
            if (FeatureFlags.r1MultiframeCommit) {
                return Result(
                    recovery = bestDet,
                    requiresPending = true,
                    log = "localRejoin=pending(win=%s adv=%.2f support=%d reason=direct_physical_needs_multiframe %s recCx=%.2f)"
                        .format(bestWin, bestAdv, bestSupportCount, dctStatsStr, bestDet.box.cx),
                    audit = "$auditHead dominantContinuity=F dominantBasis=$dominantBasis result=PENDING reason=direct_physical_needs_multiframe physicalBasis=$physicalBasis allow=[absolutePhysical=T,directPhysical=T,supportFloor=T,advSignificant=T,strongSupport=T,primaryPlausible=F]"
                )
            }
            // This is the only immediate switch on the non-dominant path.
            return Result(
                recovery = bestDet,
                requiresPending = false,
                log = "localRejoin=switch(win=%s adv=%.2f support=%d reason=local_rejoin_subject %s recCx=%.2f)"
                    .format(bestWin, bestAdv, bestSupportCount, dctStatsStr, bestDet.box.cx),
                audit = "$auditHead dominantContinuity=F dominantBasis=$dominantBasis result=SWITCH reason=local_rejoin_subject physicalBasis=$physicalBasis allow=[absolutePhysical=T,directPhysical=T,supportFloor=T,advSignificant=T,strongSupport=T,primaryPlausible=F]"
            )
        }

        // dominantContinuity=true
        val dominantOverrideAllowed =
            directCandidatePhysical &&
                recCanStrong && allDimsStronger &&
                domAdv && primaryHasCounterEvidence
        /**
         * The log keeps this fixed reason; the audit below lists each failed condition.
         */
        val dominantOverrideReason = "reject_dominant_continuity_primary_plausible"
        /**
         * The override needs all five conditions: direct physical position, candidate subject at
         * least 0.55, every channel favouring the candidate, dominant advantage, and counter
         * evidence on the primary.
         */
        if (!dominantOverrideAllowed) {
            return Result(recovery = null, requiresPending = false,
                log = "localRejoin=reject(win=%s adv=%.2f support=%d reason=$dominantOverrideReason %s)"
                    .format(bestWin, bestAdv, bestSupportCount, dctStatsStr),
                audit = "$auditHead dominantContinuity=T dominantBasis=$dominantBasis result=REJECT reason=${buildString {
                        if (!directCandidatePhysical) append("direct_physical_fail")
                        if (!recCanStrong) append("${if (isNotEmpty()) "+" else ""}rec_cannot_strong")
                        if (!allDimsStronger) append("${if (isNotEmpty()) "+" else ""}not_all_dims_stronger")
                        if (bestAdv < IdentityRejoinConstants.REJOIN_DOM_ADV) append("${if (isNotEmpty()) "+" else ""}dom_adv_fail")
                        if (!primaryHasCounterEvidence) append("${if (isNotEmpty()) "+" else ""}primary_no_counter_evidence")
                    }} supportFloor=${if (bestCandIsStrongSubject) "T" else "F"}"
            )
        }
        // With multi-frame commit enabled, the override is held pending for a frame.
        if (FeatureFlags.r1MultiframeCommit) {
            // Pending here carries no physical basis in the audit, unlike the non-dominant pending
            // paths.
            return Result(
                recovery = bestDet,
                requiresPending = true,
                log = "localRejoin=pending(win=%s adv=%.2f support=%d reason=dominant_override_needs_multiframe %s recCx=%.2f)"
                    .format(bestWin, bestAdv, bestSupportCount, dctStatsStr, bestDet.box.cx),
                audit = "$auditHead dominantContinuity=T dominantBasis=$dominantBasis result=PENDING reason=dominant_override_needs_multiframe allow=[recCanStrong=T,allDimsStronger=T,domAdv=T,primaryCounter=T]"
            )
        }
        /**
         * Immediate override of dominant continuity happens only with multi-frame commit off.
         */
        return Result(recovery = bestDet, requiresPending = false,
            log = "localRejoin=switch(win=%s adv=%.2f support=%d reason=allow_override_dominant_continuity %s recCx=%.2f)"
                .format(bestWin, bestAdv, bestSupportCount, dctStatsStr, bestDet.box.cx),
            audit = "$auditHead dominantContinuity=T dominantBasis=$dominantBasis result=SWITCH reason=allow_override_dominant_continuity allow=[recCanStrong=T,allDimsStronger=T,domAdv=T,primaryCounter=T]"
        )
    }

    /**
     * `primaryEligible` gates only the identity clause; the stale-camera clause applies only when
     * identity continuity is unavailable, and it ignores eligibility.
     */
    internal fun hasDominantContinuity(
        primaryEligible: Boolean,
        identityContinuityAvailable: Boolean,
        identityContScore: Float,
        identityContGap: Float,
        staleCameraPicked: Boolean,
        cameraContScore: Float,
        cameraContGap: Float
    ): Boolean = (primaryEligible && identityContinuityAvailable &&
        identityContScore >= IdentityRejoinConstants.CONT_DOMINANT && identityContGap >= IdentityRejoinConstants.GAP_DOMINANT) ||
        (!identityContinuityAvailable && staleCameraPicked &&
            cameraContScore >= IdentityRejoinConstants.CONT_DOMINANT && cameraContGap >= IdentityRejoinConstants.GAP_DOMINANT)

    // --- pure locator logic (no tracker state) ---

    private fun isInWindowA(anchorCx: Float?, det: Det): Boolean =
        anchorCx != null && kotlin.math.abs(det.box.cx - anchorCx) <= IdentityRejoinConstants.REJOIN_WIN_A_HALF

    /**
     * A candidate is in window B when it is near the primary or, unless the flag disables it, near
     * the camera focus.
     */
    private fun isInWindowB(primary: Det, cam: TrackingState, det: Det): Boolean =
        kotlin.math.abs(det.box.cx - primary.box.cx) <= IdentityRejoinConstants.REJOIN_WIN_B_HALF ||
            // The camera-focus window can be switched off by flag.
            (!FeatureFlags.r1WindowBNoFocus &&
                kotlin.math.abs(det.box.cx - cam.focusCx) <= IdentityRejoinConstants.REJOIN_WIN_B_HALF)

    /**
     * Returns null when the candidate is in neither window, which makes it ineligible for ranking.
     */
    private fun windowOf(anchorCx: Float?, primary: Det, cam: TrackingState, det: Det): String? =
        when {
            isInWindowA(anchorCx, det) -> "A"
            isInWindowB(primary, cam, det) -> "B"
            else -> null
        }

    /**
     * Only correlations above 0 are considered, and the first roster entry wins ties.
     */
    private fun bestRosterMatch(profile: SceneProfile, hist: FloatArray?): Pair<Int, Float> {
        var best = -1
        var sim = 0f
        // A null histogram returns the same result as an empty roster.
        val safeHist = hist ?: return Pair(-1, 0f)
        for ((i, m) in profile.roster.withIndex()) {
            val s = AppearanceHist.correl(safeHist, m.hist)
            if (s > sim) {
                sim = s
                best = i
            }
        }
        return Pair(best, sim)
    }

    /**
     * Averages correlations over part indices present on both sides. Returns NaN when the
     * detection has no parts or no index overlaps.
     */
    private fun partMatch(identity: SubjectIdentityProfile, det: Det): Float {
        val parts = det.parts ?: return Float.NaN
        var sum = 0f
        var n = 0
        for (i in identity.subjParts.indices) {
            val subjPart = identity.subjParts[i] ?: continue
            val part = parts.getOrNull(i) ?: continue
            sum += AppearanceHist.correl(subjPart, part)
            n++
        }
        return if (n == 0) Float.NaN else sum / n
    }

    private fun neighborMatch(
        anchors: SubjectTrackingAnchors,
        frameDets: List<Det>,
        profile: SceneProfile,
        det: Det
    ): Float {
        // Without any anchored neighbor there is nothing to compare, so the result is NaN.
        if (anchors.neighborL == null && anchors.neighborR == null) return Float.NaN
        val (nl, nr) = neighborsOf(det, frameDets, profile)
        var sum = 0f
        var n = 0
        // Only sides present both in the anchors and in the frame are averaged. For example, a
        // single left match gives that correlation alone.
        if (anchors.neighborL != null && nl != null) {
            sum += AppearanceHist.correl(anchors.neighborL!!, nl)
            n++
        }
        if (anchors.neighborR != null && nr != null) {
            sum += AppearanceHist.correl(anchors.neighborR!!, nr)
            n++
        }
        return if (n == 0) Float.NaN else sum / n
    }

    /**
     * Formats to three decimals, printing NA for NaN so missing channels stay readable in audits.
     */
    private fun Float.fmt(): String = if (isNaN()) "NA" else "%.3f".format(this)
}
