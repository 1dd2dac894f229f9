/*
 * Decides whether one candidate detection may be accepted as the tracked subject in the current
 * frame, and packs the decision and its audit trail into an EvidenceReport. assess runs its checks
 * in a fixed order: the histogram gate, the reid jump guard, the effective similarity, the
 * best-matching roster member, hard geometric vetoes, roster and part vetoes, non-dancer risk,
 * low-similarity grading and the neighbour-support promotion. Each check writes into three lists:
 * signals for every raised risk, veto for blocking reasons and advisory for suppressed or
 * diagnostic notes. The helpers return small result objects rather than touching those lists. The
 * only outside state written is the ContinuousSubjectTrackerV2.reidWanted request collection.
 */
package com.jaldanor.app

import kotlin.math.abs

/**
 * Holds no state of its own. Every input, including the memberSeen timestamps and the current
 * time, comes in as a parameter.
 */
object EvidenceEvaluator {

    /**
     * The candidate is eligible only when veto ends up empty. Most soft risks (roster, part,
     * non-dancer, mild low_sim) block only when uncertain is true. In stable frames they fall to
     * advisory. The later boolean flags each unlock a specific suppression or veto further down.
     */
    fun assess(cand: Det, frameDets: List<Det>, profile: SceneProfile, identity: SubjectIdentityProfile, anchors: SubjectTrackingAnchors, memberSeen: LongArray, tNow: Long, nonDancerRisk: Boolean, uncertain: Boolean, positionDominant: Boolean = false, skelRescue: Float? = null, followBox: Box? = null, fieldAppearanceDead: Boolean = false, candIsFieldBest: Boolean = false, identityFresh: Boolean = false, soleReachable: Boolean = false, positionEvidenceOk: Boolean = false, subjectMergedActive: Boolean = false, depthShrinkUnconfirmed: Boolean = false): EvidenceReport {
        // With no appearance histogram, nothing else can be compared, so the method returns at
        // once: not eligible, sim 0, severity "ok" and no geometric freeze.
        val h = cand.hist ?: return EvidenceReport(false, "detector_low_quality", listOf("detector_low_quality"), listOf("detector_low_quality"), emptyList(),
            0.0f, "ok", false, "hist=null")
        // reidScopeGate 打开且有 followBox 时，由候选与 followBox 的连续分决定 subjSim 的 reid 参数。
        val reidCont = !FeatureFlags.reidScopeGate || followBox == null ||
            ContinuitySelector.continuity(cand.box, followBox) >= FeatureFlags.holdContinuityMax
        val subjSim = subjSim(identity, cand, reidCont)
        // 跳位且上次强框附近无任何检测、候选缺 hist2 → 请求为候选补算 reid 特征。
        if (FeatureFlags.reidJumpGuard && cand.hist2 == null && abs(cand.box.cx - anchors.lastStrongBox.cx) > IdentityEvidenceConstants.JUMP_TOL
            && frameDets.none { abs(it.box.cx - anchors.lastStrongBox.cx) <= IdentityEvidenceConstants.JUMP_HOLD_TOL }) ContinuousSubjectTrackerV2.reidWanted?.add(cand)
        // 跳位未被附近检测确认时用 reid 复判，reid 相似度不足直接否决。
        if (FeatureFlags.reidJumpGuard && !(FeatureFlags.lowSimVetoNeedsLiveField && fieldAppearanceDead && candIsFieldBest && positionEvidenceOk) && identity.subjSig2 != null && cand.hist2 != null) {
            // This repeats the jump test used above for the reid request. The hist2 null check in
            // the enclosing condition means that a request made this frame can only take effect on
            // a later call.
            val jumpDx = abs(cand.box.cx - anchors.lastStrongBox.cx)
            val jumpUnconfirmed = jumpDx > IdentityEvidenceConstants.JUMP_TOL && frameDets.none { abs(it.box.cx - anchors.lastStrongBox.cx) <= IdentityEvidenceConstants.JUMP_HOLD_TOL }
            if (jumpUnconfirmed) {
                val rb = ReidFeature.sim(identity.subjSig2, cand.hist2)
                // Example: reid similarity 0.50 against the subject's hist2 signature is below
                // 0.55, so the jump is vetoed even when the histogram similarity is high. The
                // severity label still comes from the raw subjSim.
                if (rb < 0.55f)
                    return EvidenceReport(false, "jump_unconfirmed", listOf("jump_unconfirmed"), listOf("jump_unconfirmed"), emptyList(), subjSim,
                        when { subjSim < IdentityEvidenceConstants.LOW_SIM_SEVERE -> "severe"; subjSim < IdentityEvidenceConstants.STRONG_SIM -> "mild"; else -> "ok" },
                        false, "jump_veto(上次目标消失, dx=${"%.2f".format(jumpDx)}>${"%.2f".format(IdentityEvidenceConstants.JUMP_TOL)}, reid=${"%.2f".format(rb)}<${"%.2f".format(0.55f)})")
            }
        }
        // A skeleton rescue score replaces subjSim only when it is higher. The low-sim and roster
        // checks use this value, but geoSim still reports the raw subjSim.
        val eMaxSim = if (skelRescue != null && skelRescue > subjSim) skelRescue else subjSim

        // 与候选外观最相关(正相关)的册员
        var topMemberSim = 0.0f
        // The index stays -1 when the roster is empty or no member correlates above 0, because the
        // comparison is strict. On ties, the first member wins.
        var topMemberIdx = -1
        for (i in profile.roster.indices) {
            val sim = AppearanceHist.correl(h, profile.roster[i].hist)
            if (sim > topMemberSim) {
                topMemberSim = sim
                topMemberIdx = i
            }
        }

        // Every entry in veto or advisory has a matching signals entry, except the pure pass notes
        // from the roster and part helpers. Those notes appear only in advisory.
        val signals = mutableListOf<String>()
        val veto = mutableListOf<String>()
        val advisory = mutableListOf<String>()
        // promoteThisFrame is set only by the neighbour-support branch below. secondaryReason
        // explains a missing promotion for mild low_sim.
        var promoteThisFrame = false
        var secondaryReason = ""
        val supportStatus: String
        val supportBothSides: Boolean
        val supportLeftSim: Float?
        val supportRightSim: Float?

        var hardVeto = false
        // 硬veto：主角同时被两个检测框承载。
        if (subjectMergedActive) {
            signals.add("subject_merged(两框归一)")
            veto.add("subject_merged(两框归一)")
            hardVeto = true
        }
        // depth_shrink_unconfirmed：纵深突然变小，进入否决，不给 promote。
        if (depthShrinkUnconfirmed) {
            // Unlike the merged case, this does not set hardVeto, so geomFreeze stays false for
            // this reason alone.
            signals.add("depth_shrink_unconfirmed(纵深突然变小)")
            veto.add("depth_shrink_unconfirmed(纵深突然变小)")
        }
        // isOccluder is computed first because the size-mismatch suppression below needs to know
        // it.
        val isOccluder = isOccluder(h, profile)
        val sizeMismatch = sizeMismatch(cand.box, identity)
        if (sizeMismatch) {
            // The signal is always recorded. Only its placement into veto or advisory depends on
            // the suppression condition.
            signals.add("size_mismatch(更大且脚底更低=前排)")
            // 非登记遮挡者且位置占优(或唯一可达)时只记入 advisory，不否决。
            if (FeatureFlags.sizeMismatchNeedsRival && !isOccluder &&
                (positionDominant || FeatureFlags.lowSimVetoNeedsLiveField && soleReachable && fieldAppearanceDead && positionEvidenceOk)) {
                advisory.add(if (positionDominant) "size_mismatch_suppressed(position_dominant, 非登记遮挡者)"
                             else "size_mismatch_suppressed(sole_reachable, 非登记遮挡者)")
            } else {
                veto.add("size_mismatch(更大且脚底更低=前排)")
                hardVeto = true
            }
        }
        if (isOccluder) {
            signals.add("occluder_conflict(更像登记遮挡者)")
            veto.add("occluder_conflict(更像登记遮挡者)")
            hardVeto = true
        }

        // The roster check receives eMaxSim, so a skeleton rescue score also raises the bar a
        // roster member must clear.
        val rosterRes = rosterVeto(cand, eMaxSim, profile, topMemberIdx, topMemberSim, frameDets, memberSeen, tNow, uncertain)
        if (rosterRes.hit) {
            signals.add(rosterRes.reason)
            veto.add(rosterRes.reason)
        } else if (rosterRes.detail.isNotEmpty()) {
            // raw marks a roster risk that was detected but suppressed. Pure pass notes have raw
            // false and add no signal.
            if (rosterRes.raw) signals.add("roster_risk_raw")
            advisory.add(rosterRes.detail)
        }

        val partRes = partVeto(cand, identity, profile, topMemberIdx, topMemberSim, frameDets, memberSeen, tNow, uncertain)
        if (partRes.hit) {
            signals.add(partRes.reason)
            veto.add(partRes.reason)
        } else if (partRes.detail.isNotEmpty()) {
            if (partRes.raw) signals.add("part_risk_raw")
            advisory.add(partRes.detail)
        }

        // The non-dancer flag follows the same rule as the roster and part checks: a veto only in
        // uncertain frames.
        if (nonDancerRisk) {
            signals.add("non_dancer_risk")
            if (uncertain) {
                veto.add("non_dancer_risk")
            } else {
                advisory.add("non_dancer_risk_suppressed(stable)")
            }
        }

        var conf = "ok"
        // 低相似度：severe 档在场外观失效、候选为场内最佳且身份新鲜时降为 advisory；mild 档稳定帧只作诊断。
        var lowSimLiveFieldGate = false
        // Below STRONG_SIM, the severity is "severe" under LOW_SIM_SEVERE and "mild" otherwise. At
        // or above STRONG_SIM, conf stays "ok".
        if (eMaxSim < IdentityEvidenceConstants.STRONG_SIM) {
            if (eMaxSim < IdentityEvidenceConstants.LOW_SIM_SEVERE) {
                val sig = "low_sim_severe(sim${"%.2f".format(eMaxSim)}<${"%.2f".format(IdentityEvidenceConstants.LOW_SIM_SEVERE)})"
                signals.add(sig)
                // All five conditions must hold for the suppression. When they do,
                // lowSimVetoSuppressed is reported true while conf remains "severe".
                if (FeatureFlags.lowSimVetoNeedsLiveField && fieldAppearanceDead && candIsFieldBest && identityFresh && positionEvidenceOk) {
                    advisory.add("low_sim_severe_suppressed(field_dead+cand_is_field_best+identity_fresh)")
                    lowSimLiveFieldGate = true
                } else {
                    veto.add(sig)
                }
                conf = "severe"
            } else {
                val sig = "low_sim(sim${"%.2f".format(eMaxSim)}<${"%.2f".format(IdentityEvidenceConstants.STRONG_SIM)})"
                signals.add(sig)
                if (uncertain) {
                    veto.add(sig)
                } else {
                    advisory.add("low_sim_suppressed(stable)")
                }
                conf = "mild"
            }
        }

        // The neighbour-support fields are copied into locals so the promotion test and the final
        // report use the same values.
        val support = neighborSupportOf(cand, frameDets, profile, anchors)
        supportStatus = support.status
        supportBothSides = support.bothSides
        supportLeftSim = support.leftSim
        supportRightSim = support.rightSim

        // 受控放行：否决只剩单条 low_sim、sim 落在 [0.5, 0.55)、左右邻居都在且 strong 时才 promote。
        val lowSimOnly = veto.size == 1 && veto[0].startsWith("low_sim(")
        val lowSimInBand = eMaxSim >= IdentityEvidenceConstants.SUPPORT_SIM_FLOOR && eMaxSim < IdentityEvidenceConstants.STRONG_SIM
        val promoteNotes = mutableListOf<String>()
        // Example: eMaxSim 0.52 lies in [0.5, 0.55). If low_sim is the sole veto and support is
        // "strong" on both sides, the veto is removed and the report becomes eligible.
        if (lowSimOnly && lowSimInBand && supportStatus == "strong" && supportBothSides) {
            promoteThisFrame = true
            veto.removeAll { it.startsWith("low_sim(") }
            promoteNotes.add("neighbor_support_promote(low_sim=${"%.2f".format(eMaxSim)}, floor=${"%.2f".format(IdentityEvidenceConstants.SUPPORT_SIM_FLOOR)}, leftSim=${"%.2f".format(supportLeftSim ?: Float.NaN)}, rightSim=${"%.2f".format(supportRightSim ?: Float.NaN)})")
        }
        // The branches are checked in order. The empty string remains only when support is strong,
        // low_sim is the sole veto and in band, but supportBothSides is false.
        if (!promoteThisFrame && conf == "mild") {
            secondaryReason = if (supportStatus != "strong") {
                val reason = when (supportStatus) {
                    "weak" -> "not_strong"
                    "none" -> "none"
                    else -> "unavailable"
                }
                "promote=false(reason=support_$reason)"
            } else if (!lowSimOnly) {
                "promote=false(reason=has_other_effective_reason)"
            } else if (!lowSimInBand) {
                "promote=false(reason=sim_below_floor)"
            } else {
                ""
            }
        }

        // The primary reason is derived from the final veto list, after any promotion has removed
        // low_sim.
        val reason = pickPrimary(veto)
        val secondaryAuditReason = advisory.joinToString(" ")
        // The candidate is eligible only if no veto remains. rawNegativeReasons carries every raised
        // signal, including suppressed ones.
        return EvidenceReport(
            strongOk = veto.isEmpty(),
            primaryReason = reason,
            effectiveReasons = veto,
            rawNegativeReasons = signals,
            supportReasons = promoteNotes,
            sim = eMaxSim,
            lowSimSeverity = conf,
            geomFreeze = hardVeto,
            detail = secondaryAuditReason,
            neighborSupport = support.log(),
            neighborTopologyMismatch = support.topologyMismatch,
            promoteNote = secondaryReason,
            geoSim = subjSim,
            lowSimVetoSuppressed = lowSimLiveFieldGate,
        )
    }

    /**
     * This carries whether a roster member is confirmed present, plus the status label used in
     * reason strings.
     */
    private class ActiveResult(val active: Boolean, val status: String)

    /**
     * hit means the part check blocks. raw means a part risk was found even if it was suppressed.
     * reason is filled only on a hit, and detail otherwise.
     */
    private class PartResult(val hit: Boolean, val raw: Boolean, val reason: String, val detail: String)

    /**
     * The fields have the same meaning as in PartResult, but for the whole-body roster comparison.
     */
    private class RosterResult(val hit: Boolean, val raw: Boolean, val reason: String, val detail: String)

    // 本帧其他检测更像该册员 → 册员在场；否则按最近出现时间区分 active_unknown / member_inactive。
    private fun activeMember(
        idx: Int, m: RosterMember,
        cand: Det, frameDets: List<Det>, memberSeen: LongArray, tNow: Long,
    ): ActiveResult {
        /**
         * This looks for the strongest match to the member's histogram among this frame's
         * detections. The candidate itself is skipped by reference identity, and detections
         * without hist are ignored.
         */
        var bestOther = 0.0f
        for (d in frameDets) {
            if (d === cand) continue
            val dh = d.hist ?: continue
            val s = AppearanceHist.correl(dh, m.hist)
            if (s > bestOther) bestOther = s
        }
        if (bestOther >= IdentityEvidenceConstants.MEMBER_SEEN_SIM) {
            return ActiveResult(true, "active_by_other_detection")
        }
        /**
         * A recent sighting within the window does not make the member active. It only changes the
         * label from member_inactive to active_unknown. An out-of-range idx falls through to
         * member_inactive.
         */
        if (idx >= 0 && idx < memberSeen.size && abs(tNow - memberSeen[idx]) <= IdentityEvidenceConstants.MEMBER_SEEN_WINDOW_MS)
            return ActiveResult(false, "active_unknown")
        return ActiveResult(false, "member_inactive")
    }

    private fun rosterVeto(
        cand: Det, eMaxSim: Float, profile: SceneProfile, topMemberIdx: Int, topMemberSim: Float,
        frameDets: List<Det>, memberSeen: LongArray, tNow: Long, uncertain: Boolean,
    ): RosterResult {
        // With no positively correlated member, the roster check cannot fire. The note records
        // whether the roster was empty or simply had no positive match.
        if (topMemberIdx < 0) {
            return RosterResult(false, false, "",
                if (profile.roster.isEmpty()) "roster=empty" else "roster=pass(无正相关册员)")
        }
        val m = profile.roster[topMemberIdx]
        // The member must beat the subject similarity by more than ROSTER_MARGIN. Equality passes.
        if (topMemberSim <= eMaxSim + IdentityEvidenceConstants.ROSTER_MARGIN) {
            return RosterResult(false, false, "",
                "roster=pass(topMemberSim${"%.2f".format(topMemberSim)}≤subjectSim${"%.2f".format(eMaxSim)}+${"%.2f".format(IdentityEvidenceConstants.ROSTER_MARGIN)} @cx${"%.2f".format(m.cx)})")
        }
        // 稳定帧只作次级诊断，不否决。
        if (!uncertain) {
            return RosterResult(false, true, "",
                "roster_risk_suppressed(stable, memberCx=${"%.2f".format(m.cx)}, memberSim=${"%.2f".format(topMemberSim)})")
        }
        // A veto needs three things together: the member wins by the margin, the frame is
        // uncertain, and another detection in the frame already looks like that member.
        val aRes = activeMember(topMemberIdx, m, cand, frameDets, memberSeen, tNow)
        if (aRes.active) {
            return RosterResult(true, true,
                "roster_veto(memberSim=${"%.2f".format(topMemberSim)}>subjectSim=${"%.2f".format(eMaxSim)}+${"%.2f".format(IdentityEvidenceConstants.ROSTER_MARGIN)}, memberCx=${"%.2f".format(m.cx)}, ${aRes.status})", "")
        }
        return RosterResult(false, true, "",
            "roster_veto_suppressed(${aRes.status}, memberCx=${"%.2f".format(m.cx)}, memberSim=${"%.2f".format(topMemberSim)})")
    }

    // 部位否决：在册员的区分部位上，候选明显更像册员而不像主角，且册员确认在场时才否决。
    @Suppress("UNUSED_PARAMETER")
    private fun partVeto(
        cand: Det, identity: SubjectIdentityProfile, profile: SceneProfile, topMemberIdx: Int, topMemberSim: Float,
        frameDets: List<Det>, memberSeen: LongArray, tNow: Long, uncertain: Boolean,
    ): PartResult {
        // Without part histograms on the candidate, the part check is skipped with only a
        // diagnostic note.
        val candParts = cand.parts
            ?: return PartResult(false, false, "", "part=unavailable(cand.parts=null)")
        if (topMemberIdx < 0) {
            return PartResult(false, false, "",
                if (profile.roster.isEmpty()) "part=noRoster" else "part=noPositiveMember")
        }
        val m = profile.roster[topMemberIdx]
        // 册员与主角本身很像时豁免(疑主角倒影)。
        if (m.simToSubj >= 0.6f) return PartResult(false, false, "", "part=exempt(疑主角倒影 member.simToSubj${"%.2f".format(m.simToSubj)}≥0.60)")
        val dpt = m.discPart
        // A negative discPart means the member has no discriminating body part. It also guards the
        // PART_NAMES lookup below.
        if (dpt < 0) {
            return PartResult(false, false, "", "part=noDiscPart")
        }
        val partName = AppearanceHist.PART_NAMES[dpt]
        // The candidate, the subject and the member must all have the chosen part. Each missing
        // one produces its own unavailable note.
        val candPart = candParts.getOrNull(dpt)
            ?: return PartResult(false, false, "", "part=unavailable(cand $partName 缺)")
        val subjPart = identity.subjParts.getOrNull(dpt)
            ?: return PartResult(false, false, "", "part=unavailable(主角 $partName 缺)")
        val memPart = m.parts?.getOrNull(dpt)
            ?: return PartResult(false, false, "", "part=unavailable(册员 $partName 缺)")

        val candVsSubj = AppearanceHist.correl(candPart, subjPart)
        val candVsMember = AppearanceHist.correl(candPart, memPart)
        // reid 能把主角与册员分开时跳过部位否决；缺 hist2 时请求补算。
        if (FeatureFlags.reidTwoVote && cand.hist2 == null) ContinuousSubjectTrackerV2.reidWanted?.add(cand)
        // When reidSeparation is null, the reid vote is skipped and the part comparison decides.
        if (FeatureFlags.reidTwoVote) { val ds = reidSeparation(identity, cand, m); if (ds != null && ds >= IdentityEvidenceConstants.REID_SEP)
            return PartResult(false, false, "", "part=skip(reid_separates sep${"%.2f".format(ds)}≥${"%.2f".format(IdentityEvidenceConstants.REID_SEP)}, $partName, memberCx=${"%.2f".format(m.cx)})") }
        // The part betrays the candidate only when candVsMember exceeds candVsSubj by more than
        // PART_MARGIN.
        if (candVsMember <= candVsSubj + IdentityEvidenceConstants.PART_MARGIN) {
            return PartResult(false, false, "",
                "part=pass($partName candVsSubj${"%.2f".format(candVsSubj)}≥candVsMember${"%.2f".format(candVsMember)}-${"%.2f".format(IdentityEvidenceConstants.PART_MARGIN)})")
        }
        // 稳定帧 part 背叛只作次级诊断，不否决。
        if (!uncertain) {
            return PartResult(false, true, "",
                "part_risk_suppressed(stable, part=$partName, memberCx=${"%.2f".format(m.cx)})")
        }
        // This uses the same presence test as the roster veto, so a part veto also needs another
        // detection that matches the member.
        val act = activeMember(topMemberIdx, m, cand, frameDets, memberSeen, tNow)
        return if (act.active) {
            PartResult(true, true,
                "part_veto(part=$partName, candVsSubj=${"%.2f".format(candVsSubj)} < candVsMember=${"%.2f".format(candVsMember)}-${"%.2f".format(IdentityEvidenceConstants.PART_MARGIN)}, memberCx=${"%.2f".format(m.cx)}, ${act.status})", "")
        } else {
            PartResult(false, true, "",
                "part_veto_suppressed(${act.status}, part=$partName, memberCx=${"%.2f".format(m.cx)})")
        }
    }

    // 比主角更高且脚底更低 = 前排参与者。
    fun sizeMismatch(cand: Box, identity: SubjectIdentityProfile): Boolean {
        // A non-positive subject height means no reference size exists, so there is never a
        // mismatch.
        if (identity.subjH <= 0f) return false
        val candH = cand.y2 - cand.y1
        // Both conditions must hold. The box must be taller than subjH scaled by SIZE_BIG, and its
        // bottom edge y2 must sit below seedFoot by more than FRONT_FOOT, with larger y meaning
        // lower in the frame.
        return candH > identity.subjH * IdentityEvidenceConstants.SIZE_BIG &&
            cand.y2 > identity.seedFoot + IdentityEvidenceConstants.FRONT_FOOT
    }

    // "更像登记遮挡者"：相关度超阈且比主角高出 margin。未登记时不触发。
    fun isOccluder(candHist: FloatArray, profile: SceneProfile): Boolean {
        // With no registered occluder card, this always returns false.
        val occ = profile.occluderCard ?: return false
        val occSim = AppearanceHist.correl(candHist, occ)
        val subjSim = AppearanceHist.correl(candHist, profile.identity.subjSig)
        // Example: occSim 0.62 against subjSim 0.55 passes, since 0.62 ≥ 0.55 and 0.62 > 0.60.
        // With subjSim 0.58, it fails because 0.62 is not above 0.63.
        return occSim >= 0.55f && occSim > subjSim + 0.05f
    }

    fun geomAnomaly(cand: Det, identity: SubjectIdentityProfile, profile: SceneProfile): Boolean {
        // This runs the same two checks assess treats as hard vetoes, but without the
        // position-dominant or sole-reachable suppression of the size check. A missing hist yields
        // false.
        cand.hist ?: return false
        return sizeMismatch(cand.box, identity) || isOccluder(cand.hist, profile)
    }
}
