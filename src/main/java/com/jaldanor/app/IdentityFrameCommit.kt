/*
 * Decides, for one frame index, which box the camera follows and how far it is trusted. The steps
 * run in a fixed order: local rejoin, the recovery-pending gate, a trusted commit, then safe
 * follow, hold exemptions, proxy output, and finally freezing on the previous camera box. The
 * chosen box goes to io.sb, with confidence 1, 0.5 or 0 in io.sconf. The streaks, prevMode, the
 * lost anchor and the exemption flag are left on io for the next call. The private helpers each
 * answer one yes/no question for the hold branch, and log only appends text when logging is
 * enabled.
 */
package com.jaldanor.app

import kotlin.math.abs

/**
 * 有候选帧的逐帧提交:本地重新加入与待定假设、恢复待定闸、强档信任提交、安全跟随与 hold(冻结),
 * 写 io.sb/sconf、跟踪状态、审计行与快照,跨帧状态经 io 交回 trackDir。
 */
internal object IdentityFrameCommit {
    private val STRONG = ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW
    private val SAFE = ContinuousSubjectTrackerV2.FollowMode.SAFE_FOLLOW
    /** 只来自候选自身属性的否决证据(走近镜头变大、纵深收缩);外观低、合框、遮挡者、名册、非舞者都不算。 */
    private val SELF_EVIDENCE = listOf("size_mismatch", "depth_shrink")

    /**
     * Per-frame inputs come from ctx; cross-frame arrays and state come from io. The prevMode,
     * streaks and anchors this call writes to io are read by the next call as the previous
     * frame's, and snap is invoked exactly once per call.
     */
    fun commitFrame(
        ctx: FrameCtx,
        io: DirIO,
        snap: (ContinuousSubjectTrackerV2.FollowMode, Boolean, String, Float, Float, Boolean, Box?, Box?) -> Unit,
    ) {
        val i = ctx.i
        val t = io.times[i]
        val frameDets = io.dets[i]
        val cam = io.cam
        val anchors = io.anchors
        val cand = ctx.cand
        val pick = ctx.resolvedPp
        val prevCam = ctx.prevCameraFollowBox
        // 掉出强确认的那一帧记下丢失锚点;开关开时提前到召回之前,召回读的就是最近一次强确认的框
        var lostAnchorTag = "lostAnchor=keep"
        // Acts only when the previous frame was STRONG, and at most once per frame. The tag check
        // stops the late call at the end of the frame from overwriting the anchor and audit text
        // that an early call already set.
        fun markLost() {
            if (io.prevMode != STRONG || lostAnchorTag != "lostAnchor=keep") return
            anchors.lostSubjectAnchor = anchors.lastStrongBox
            lostAnchorTag = String.format("lostAnchor=set@cx%.2f(from_strong)", anchors.lastStrongBox.cx)
        }
        if (FeatureFlags.lostAnchorBeforeRejoin && ctx.primaryCannotStrong) markLost()

        // ===== 本地重新加入 =====
        val rejoin = if (ctx.recoveryWindowOpen) LocalRejoinEvaluator.tryLocalRejoin(
            cand, frameDets, io.identity, anchors, cam, io.profile,
            pick.identityContinuity, pick.identityContinuityGap, pick.identityContinuityAvailable,
            pick.identityContinuityBasis, pick.staleCameraPicked, pick.continuity, pick.continuityGap,
            ctx.qualification.status != QualificationStatus.NO_CREDIBLE_SUBJECT_CANDIDATE,
            io.memberSeen, t, io.deadModeActive, io.deadVeto
        ) else null
        // Takes the token after "physicalBasis=" in the rejoin audit, up to the next space. For
        // example, "a=1 physicalBasis=LOST_ANCHOR b=2" gives LOST_ANCHOR. With no rejoin, no such
        // key, or an empty value, it falls back to LOST_ANCHOR when a lost anchor is set, and to
        // LAST_STRONG otherwise.
        val physicalBasis = rejoin?.audit?.substringAfter("physicalBasis=", "")?.substringBefore(' ')
            ?.ifEmpty { null } ?: if (anchors.lostSubjectAnchor != null) "LOST_ANCHOR" else "LAST_STRONG"
        var pendingDecision: RecoveryPendingDecision? = null
        var rejoinTarget: Det? = null   // 本帧由召回提交的框
        var rejoinTrusted = false       // false = 判死救回,只跟镜头不写信任
        var pendingFollow: Det? = null  // 待定中的召回候选,只跟镜头
        // Set only for a dead-born pending rejoin and handed to snap as its last argument; null on
        // every other path.
        var deadNomBox: Box? = null
        val rec = rejoin?.recovery
        // Three exclusive cases. A rejoin that needs no pending period commits at once and reports
        // the commit to the pending tracker. A rejoin that needs pending feeds the hypothesis.
        // With no usable rejoin, an existing hypothesis is carried by the primary candidate. A
        // rejoin result without a recovery box counts as no rejoin.
        if (rejoin != null && rec != null && !rejoin.requiresPending) {
            rejoinTarget = rec
            rejoinTrusted = true
            pendingDecision = io.recoveryPending.onLocalRejoinCommitted()
        } else if (rejoin != null && rec != null) {
            if (rejoin.deadBornPending) deadNomBox = rec.box
            // 待定召回不许远跳:离上一帧镜头超过 reach 的候选不跟,本帧证据也不计入假设
            val farJump = FeatureFlags.pendingRejoinNoFarJump && abs(rec.box.cx - prevCam.cx) > ctx.reach
            val d = io.recoveryPending.evaluateLocalRejoinHypothesis(rec, physicalBasis, !farJump, rejoin.deadBornPending)
            pendingDecision = d
            // A dead-born confirmation still sets the target but leaves it untrusted. The box is
            // then followed below as DEAD_RESCUE without writing trusted state.
            if (d.confirmed) {
                rejoinTarget = rec
                rejoinTrusted = !d.deadBorn
            } else if (!farJump) pendingFollow = rec
        } else if (io.recoveryPending.hasLocalRejoinHypothesis()) {
            // 主候选自己延续待定假设:只有身份证据仍然成立的帧才计数
            val valid = ctx.evid.strongOk && !ctx.nonDancerRisk
            // This path passes no dead-born flag; a confirmation switches the commit target to the
            // primary candidate itself.
            val d = io.recoveryPending.evaluateLocalRejoinHypothesis(cand, physicalBasis, valid)
            pendingDecision = d
            if (d.confirmed) {
                rejoinTarget = cand
                rejoinTrusted = !d.deadBorn
            }
        }

        // ===== 恢复待定闸:决定主候选能否做信任提交 =====
        val recoveryDecision = pendingDecision ?: io.recoveryPending.evaluate(
            cand, ctx.qualification, ctx.evid, ctx.nonDancerRisk, anchors, pick,
            FeatureFlags.recoveryDoorAlwaysOpen && pick.continuity >= FeatureFlags.holdContinuityMax
        )
        // Order matters. A rejoin target wins whether trusted or not. An unconfirmed pending
        // decision blocks a trusted commit even for a STRONG primary. After that, a STRONG primary
        // commits unless the gate blocks it, and a gate confirmation also commits the primary.
        val trustedDet: Det? = when {
            rejoinTarget != null -> if (rejoinTrusted) rejoinTarget else null
            pendingDecision != null -> null
            ctx.qualifiedDecision.mode == STRONG && !recoveryDecision.blocksTrustedCommit -> cand
            recoveryDecision.confirmed -> cand
            else -> null
        }

        // mode stays SAFE_FOLLOW on every path except a trusted commit, proxy and hold frames
        // included. memory keeps the FROZEN tag unless trusted state is written.
        var mode = SAFE
        var hold = false
        var holdLine: String? = null
        var proxy: ProxyDecision? = null
        var proxyRecovery: RecoveryPendingDecision? = null
        var memory = "memory=FROZEN"
        val out: Box
        val source: String
        if (trustedDet != null) {
            memory = "memory=TRUSTED(" + MemoryUpdater.commitTrustedState(
                cam, anchors, trustedDet, t, frameDets, io.profile, clearLostAnchor = true
            ) + ")"
            io.proxyRuntime.recordTrusted(trustedDet.box, t)
            mode = STRONG
            out = trustedDet.box
            io.sconf[i] = 1f
            source = if (rejoinTarget != null) "LOCAL_REJOIN" else "STRONG_FOLLOW"
            // A trusted commit ends any cam-own-track exemption, so a later hold has to earn it
            // again.
            io.camOwnTrackExemptActive = false
            // 认回后合并回收窗口结束,回收池换成这一帧的候选
            io.mergeReclaimCountdown = 0
            if (FeatureFlags.mergeGuard) io.lastStrongCandidates = ctx.frameDetsWithHist
        } else {
            // Hold and handback measure against the lost anchor when one is set, and against the
            // last strong box otherwise.
            val anchorBox = anchors.lostSubjectAnchor ?: anchors.lastStrongBox
            // Handback is tried only when nothing from the rejoin path is being followed, the flag
            // is on, and an earlier frame left the exemption active.
            val handback = if (rejoinTarget == null && pendingFollow == null &&
                FeatureFlags.holdCamOwnTrackHandback && io.camOwnTrackExemptActive
            ) handbackOf(ctx, frameDets, anchorBox) else null
            // The follow priority is untrusted rejoin target, then pending rejoin candidate, then
            // handback, and the source label follows the same order.
            var follow: Det? = rejoinTarget ?: pendingFollow ?: handback
            var followSource = when {
                rejoinTarget != null -> "DEAD_RESCUE"
                pendingFollow != null -> "REJOIN_PENDING"
                handback != null -> "CAM_OWN_TRACK_HANDBACK"
                else -> "SAFE_FOLLOW"
            }
            // Using a handback consumes the exemption, so it cannot fire again until a new
            // exemption is set.
            if (handback != null) io.camOwnTrackExemptActive = false
            // The hold rule is consulted only when nothing else is followed. A null reason means
            // the primary is followed as SAFE_FOLLOW.
            if (follow == null) {
                val reason = holdReasonOf(ctx, anchorBox)
                var exempt = "none"
                // Exemptions apply only to the no_credible reason; both follow_only reasons always
                // hold. evidenceOnlyOverlap is checked first, so cam_own_track is tested only when
                // it fails, and setting it arms the handback for later frames.
                if (reason == "no_credible") {
                    if (evidenceOnlyOverlap(ctx, io)) exempt = "evidence_only_overlap"
                    else if (camOwnTrack(ctx, frameDets, anchorBox)) {
                        exempt = "cam_own_track"
                        io.camOwnTrackExemptActive = true
                    }
                }
                // hold means a reason exists and no exemption applied. holdLine is built whenever
                // there is a reason, so exempted frames are still audited with hold=F.
                hold = reason != null && exempt == "none"
                if (reason != null) holdLine = String.format(
                    "hold=%s reason=%s exempt=%s cont=%.3f status=%s camOwnTrackExempt=%s",
                    if (hold) "T" else "F", reason, exempt, pick.continuity, ctx.qualification.status.name,
                    if (io.camOwnTrackExemptActive) "T" else "F"
                )
                // Without a hold the primary is followed, including when an exemption cancelled
                // the hold.
                if (!hold) follow = cand
                if (exempt == "cam_own_track") followSource = "CAM_OWN_TRACK_EXEMPT"
            }
            if (follow != null) {
                MemoryUpdater.commitSafeOutput(cam, follow)
                out = follow.box
                io.sconf[i] = 0.5f
                source = followSource
            } else {
                // Reached only when hold is set. The exemption flag is cleared, and a proxy box is
                // tried before freezing.
                io.camOwnTrackExemptActive = false
                // 有真实候选时安全跟随不用轨迹外推,只认低姿态/合并这类有框可依的代理
                proxy = io.proxyRuntime.choose(
                    ctx.groupLowPose, frameDets, ctx.frameAudit, anchors, t, !FeatureFlags.safeFollowRealCandidate
                )
                // A proxy moves only the camera output. The pending tracker is told about the
                // temporary output, and its decision replaces recoveryDecision in the log.
                if (proxy != null) {
                    MemoryUpdater.commitProxyOutput(cam, proxy.identityBox, proxy.framingBox)
                    proxyRecovery = io.recoveryPending.onTemporaryOutput(proxy.type.name)
                    out = proxy.framingBox
                    source = proxy.type.name
                } else {
                    // 冻结:镜头回到上一帧,输出沿用上一帧
                    cam.cameraFollowBox = prevCam
                    // If no output box exists yet, the previous camera box becomes the output. It
                    // is stored so later frozen frames repeat it.
                    out = cam.outputBox ?: prevCam
                    cam.outputBox = out
                    source = "HOLD"
                }
                io.sconf[i] = 0f
            }
        }
        // Every path above assigns out exactly once, as the val declaration requires.
        io.sb[i] = out
        // Late call for any frame that ended non-STRONG; markLost's guard keeps it from repeating
        // an early call made above.
        if (mode != STRONG) markLost()

        val ar = io.auditRuntime
        val strong = mode == STRONG
        // safeStreak and framesSinceLastStrong reset on a STRONG frame and otherwise grow by one.
        // lowSimStreak counts consecutive frames whose severity is not "ok". The two nullable
        // counters stay null until something sets them. Any rejoin target, even an untrusted one,
        // resets framesSinceLastRejoin to 0.
        ar.safeStreak = if (strong) 0 else ar.safeStreak + 1
        ar.lowSimStreak = if (ctx.evid.lowSimSeverity != "ok") ar.lowSimStreak + 1 else 0
        ar.framesSinceLastStrong = if (strong) 0 else ar.framesSinceLastStrong + 1
        ar.framesSinceLastRejoin = if (rejoinTarget != null) 0 else ar.framesSinceLastRejoin?.plus(1)
        ar.framesSinceFallback = ar.framesSinceFallback?.plus(1)
        // trackSource changes only on STRONG frames, while the camera and output sources always
        // take this frame's source.
        if (strong) ar.trackSource = source
        ar.cameraSource = source
        ar.outputSource = source
        ar.prevIdentityUncertain = ctx.uncertain
        ar.recordFrame(frameDets, strong)

        if (io.logEnabled) log(ctx, io, rejoin, holdLine, proxy, proxyRecovery ?: recoveryDecision, mode, memory, lostAnchorTag, out)
        // Called after logging and before prevMode is overwritten, with the primary candidate's
        // box regardless of what was output.
        snap(mode, hold, ctx.qualification.status.name, pick.continuity, ctx.evid.sim, ctx.evid.geomFreeze, cand.box, deadNomBox)
        io.prevMode = mode
        io.prevWasFallback = false
    }

    /**
     * hold 三条:甲 无可信候选且几何冻结或连续分低于 holdContinuityMax(要跳到别人);乙 仅可跟随的候选跳到 reach 边缘;
     * 丙 仅可跟随的候选与上一帧镜头零重叠、连续分低于 CONT_LOW 且不比镜头更靠近身份锚点。
     */
    private fun holdReasonOf(ctx: FrameCtx, anchorBox: Box): String? {
        val status = ctx.qualification.status
        val cont = ctx.resolvedPp.continuity
        val c = ctx.cand.box
        val prevCam = ctx.prevCameraFollowBox
        if (status == QualificationStatus.NO_CREDIBLE_SUBJECT_CANDIDATE &&
            (ctx.evid.geomFreeze || cont < FeatureFlags.holdContinuityMax)
        ) {
            return "no_credible"
        }
        // Any status other than no-credible or follow-only never holds. A no-credible status with
        // continuity at or above holdContinuityMax and no geometry freeze also falls through to
        // null.
        if (status != QualificationStatus.FOLLOW_ONLY_PRIMARY) return null
        if (FeatureFlags.holdCoversFollowOnly && ctx.resolvedPp.nearReachBoundary && cont < FeatureFlags.holdContinuityMax) {
            return "follow_only_jump"
        }
        // Example: anchor cx 0.50, previous camera 0.45 (distance 0.05), and a non-overlapping
        // candidate at 0.70 (distance 0.20). Since 0.20 ≥ 0.05, it holds when continuity is below
        // CONT_LOW.
        if (FeatureFlags.holdFollowOnlyBreakAway && ContinuitySelector.iou(c, prevCam) <= 0f &&
            cont < MotionContinuityParams.CONT_LOW && abs(c.cx - anchorBox.cx) >= abs(prevCam.cx - anchorBox.cx)
        ) return "follow_only_break_away"
        return null
    }

    /** 否决只来自候选自身属性且仍与镜头框重叠 ⇒ 不冻;全场同步缩放造成的 size_mismatch 不算。 */
    private fun evidenceOnlyOverlap(ctx: FrameCtx, io: DirIO): Boolean {
        if (!FeatureFlags.holdEvidenceOnlyOverlap) return false
        if (ctx.qualification.reasons.any { it == "non_dancer" || it == "identity_geometry_loses" }) return false
        val veto = ctx.evid.effectiveReasons
        // Every veto must start with a self-evidence prefix. An empty list returns false, so
        // having no veto does not count as evidence-only.
        if (veto.isEmpty() || !veto.all { r -> SELF_EVIDENCE.any { r.startsWith(it) } }) return false
        if (ContinuitySelector.iou(ctx.cand.box, ctx.prevCameraFollowBox) <= 0f) return false
        // True only if the size veto is not explained by whole-field scaling. With the field-scale
        // flag off, that check is skipped entirely.
        return !(FeatureFlags.holdSizeVetoFieldScale && sizeVetoIsFieldScale(ctx, io))
    }

    /** ① 理由含 size_mismatch ② 候选自己在变大 ③ 扣掉全场同步缩放倍率后不再比建档身高大 SIZE_BIG 倍。 */
    private fun sizeVetoIsFieldScale(ctx: FrameCtx, io: DirIO): Boolean {
        val seed = ctx.seedFrameDets ?: return false
        if (ctx.evid.effectiveReasons.none { it.startsWith("size_mismatch") }) return false
        val c = ctx.cand.box
        val p = ctx.prevCameraFollowBox
        // A candidate no taller than the previous camera box is not growing, so it is never
        // treated as field scale.
        if (c.y2 - c.y1 <= p.y2 - p.y1) return false
        val now = medianHeight(io.dets[ctx.i]) ?: return false
        val base = medianHeight(seed) ?: return false
        // medianHeight drops near-zero heights, so base is never zero. Example: candidate height
        // 0.60, field median 0.30 now against 0.20 at seed gives a scale of 1.5. The rescaled
        // height is 0.40, which counts as field scale when subjH × SIZE_BIG is at least 0.40.
        return (c.y2 - c.y1) / (now / base) <= io.identity.subjH * IdentityEvidenceConstants.SIZE_BIG
    }

    private fun medianHeight(dets: List<Det>): Float? {
        val hs = dets.map { it.box.y2 - it.box.y1 }.filter { it > 1e-4f }.sorted()
        if (hs.isEmpty()) return null
        // An even count averages the middle two; for example, heights [0.2, 0.3, 0.5, 0.6] give
        // 0.4.
        return if (hs.size % 2 == 1) hs[hs.size / 2] else (hs[hs.size / 2 - 1] + hs[hs.size / 2]) / 2f
    }

    /**
     * 镜头自己一路跟着的框不是跳人:① 身份链过保鲜期,或冻结点上没有任何框(空位);② 被拒候选是镜头
     * 连续分最高的那个;③ 与镜头框重叠;④ 相对镜头位移 ≤ JUMP_TOL;且场上没有更接近身份锚点的框。
     */
    private fun camOwnTrack(ctx: FrameCtx, frameDets: List<Det>, anchorBox: Box): Boolean {
        if (!FeatureFlags.holdCamOwnTrackExempt) return false
        val prevCam = ctx.prevCameraFollowBox
        val c = ctx.cand.box
        // Vacant means no detection's horizontal span covers the previous camera centre; it counts
        // only with its flag on.
        val vacant = FeatureFlags.holdCamOwnTrackVacant && frameDets.none { it.box.x1 <= prevCam.cx && prevCam.cx <= it.box.x2 }
        if (ctx.trustedContinuityAvailable && !vacant) return false
        // A reference check: the candidate must be the very object the picker chose, not merely an
        // equal one.
        if (ctx.pp.candidate !== ctx.cand) return false
        if (ContinuitySelector.iou(c, prevCam) <= 0f) return false
        if (abs(c.cx - prevCam.cx) > IdentityEvidenceConstants.JUMP_TOL) return false
        val dAnchor = abs(c.cx - anchorBox.cx)
        // Last condition: no other detection is strictly closer to the anchor than the candidate,
        // so ties still pass.
        return frameDets.none { it !== ctx.cand && abs(it.box.cx - anchorBox.cx) < dAnchor }
    }

    /**
     * 豁免跟随期内主角自己回到锚点:锚点 reach 内最近的框、不是当前跟的、与锚点 IoU ≥ 0.30 且
     * |Δcx| ≤ JUMP_TOL、交还位移 ≤ JUMP_TOL,而当前跟的框比锚点高出 LOWCONF_H_TOL 以上(并框/前景人)。
     */
    private fun handbackOf(ctx: FrameCtx, frameDets: List<Det>, anchorBox: Box): Det? {
        // Only detections with hist count. The nearest one to the anchor within reach is chosen,
        // and the checks below reject it outright rather than trying the next nearest.
        val back = frameDets.filter { it.hist != null && abs(it.box.cx - anchorBox.cx) <= ctx.reach }
            .minByOrNull { abs(it.box.cx - anchorBox.cx) } ?: return null
        if (back === ctx.cand) return null
        if (ContinuitySelector.iou(back.box, anchorBox) < 0.30f) return null
        if (abs(back.box.cx - anchorBox.cx) > IdentityEvidenceConstants.JUMP_TOL) return null
        if (abs(back.box.cx - ctx.prevCameraFollowBox.cx) > IdentityEvidenceConstants.JUMP_TOL) return null
        val c = ctx.cand.box
        val anchorH = anchorBox.y2 - anchorBox.y1
        // Example: anchor height 0.30 with LOWCONF_H_TOL at 0.2 gives a limit of 0.36. Handback
        // happens only if the current candidate is taller than that.
        if (c.y2 - c.y1 <= anchorH * (1f + MotionContinuityParams.LOWCONF_H_TOL)) return null
        return back
    }

    /**
     * Appends four to six lines per frame: rejoin, an optional hold line, an optional proxy line,
     * recovery pending, state, and a summary. It runs after the audit runtime was updated, so
     * sources and streaks are this frame's.
     */
    private fun log(
        ctx: FrameCtx, io: DirIO, rejoin: LocalRejoinEvaluator.Result?, holdLine: String?,
        proxy: ProxyDecision?, recovery: RecoveryPendingDecision,
        mode: ContinuousSubjectTrackerV2.FollowMode, memory: String, lostAnchorTag: String, out: Box,
    ) {
        val log = io.log
        val tag = io.dirTag
        val tSec = io.times[ctx.i] / 1000f
        val cam = io.cam
        val anchors = io.anchors
        val ar = io.auditRuntime
        fun tf(b: Boolean) = if (b) "T" else "F"
        // With no rejoin attempt, a fixed placeholder keeps the same fields as an attempted line,
        // so every AUDIT_REJOIN line parses alike.
        log.append(String.format(
            "AUDIT_REJOIN %s t=%.2f primaryCannotStrong=%s recoveryWindowOpen=%s %s\n",
            tag, tSec, tf(ctx.primaryCannotStrong), tf(ctx.recoveryWindowOpen),
            rejoin?.audit ?: "attempted=F windowA=NA windowB=NA candidates=[] primary=NA primaryDominantEligible=NA dominantContinuity=NA dominantBasis=NA result=SKIP reason=recovery_window_closed"
        ))
        if (holdLine != null) log.append(String.format("AUDIT_HOLD %s t=%.2f %s\n", tag, tSec, holdLine))
        if (proxy != null) log.append(String.format(
            "AUDIT_PROXY %s t=%.2f type=%s applied=T %s permissions=CAMERA_OUTPUT_ONLY trustedWrite=F lastStrongWrite=F lockWrite=F identityWrite=F neighborWrite=F dominantBasis=F\n",
            tag, tSec, proxy.type.name, proxy.audit
        ))
        log.append(String.format("AUDIT_RECOVERY_PENDING %s t=%.2f %s\n", tag, tSec, recovery.audit))
        log.append(String.format(
            "AUDIT_STATE %s t=%.2f output=%s qualification=%s outputCx=%.3f cameraFollowCx=%.3f trustedTrackCx=%.3f trackProvenance=%s lastStrongCx=%.3f lockCx=%.3f lostCx=%s final=%s inputTrackSource=%s inputCameraSource=%s inputOutputSource=%s trackSource=%s cameraSource=%s outputSource=%s safeStreak=%d lowSimStreak=%d framesSinceLastStrong=%d framesSinceLastRejoin=%s framesSinceFallback=%s prevIdentityUncertain=%s continuityBasis=%s deadMode=%s fieldRawMax=%s\n",
            tag, tSec, ar.outputSource, ctx.qualification.status.name,
            out.cx,
            cam.cameraFollowBox.cx, cam.trustedTrackBox.cx, cam.provenance.name,
            anchors.lastStrongBox.cx, anchors.lockCx,
            anchors.lostSubjectAnchor?.let { String.format("%.3f", it.cx) } ?: "NONE",
            mode.name, ctx.inputTrackSource, ctx.inputCameraSource, ctx.inputOutputSource,
            ar.trackSource, ar.cameraSource, ar.outputSource, ar.safeStreak, ar.lowSimStreak,
            ar.framesSinceLastStrong, ar.framesSinceLastRejoin?.toString() ?: "NA",
            ar.framesSinceFallback?.toString() ?: "NA",
            ctx.prevIdentityUncertainIn?.let { tf(it) } ?: "NA", ctx.continuityBasis,
            tf(io.deadModeActive), if (io.lastFieldRawMax.isNaN()) "NA" else String.format("%.3f", io.lastFieldRawMax)
        ))
        val d = ctx.qualifiedDecision
        log.append(String.format(
            "%s t=%.2f focus_in=%.2f reach=%.2f(frameDt=%.2f) candidate=cx%.2f \u2192 %s focus_out=%.2f %s %s | uncertain=%s nonDancerRisk=%s lowSim=%s geomFreeze=%s %s %s qualification=%s sim=%.2f reason=%s %s |%s\n",
            tag, tSec, ctx.focusIn, ctx.reach, ctx.frameDt / 1000f, ctx.cand.box.cx, mode.name, cam.focusCx,
            memory, lostAnchorTag, tf(ctx.uncertain), tf(ctx.nonDancerRisk), ctx.evid.lowSimSeverity,
            tf(ctx.evid.geomFreeze), rejoin?.log ?: "localRejoin=none", ctx.twoCandTag,
            ctx.qualification.status.name, d.sim, d.reason.ifEmpty { "none" }, d.supportLog, ctx.pp.breakdown
        ))
    }
}
