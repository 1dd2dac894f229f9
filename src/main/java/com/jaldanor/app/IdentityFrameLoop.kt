/*
 * Tracks one subject across a run of frames that starts at an anchor detection, and writes an
 * output box and confidence for each visited frame into sb and sconf. The run seeds a
 * TrackingState, a SubjectTrackingAnchors and several runtimes from the anchor, then carries them
 * frame to frame together with local latches for merge guarding, dead-field hysteresis and the
 * previous frame's histogram detections. On each frame the loop updates the merge and split
 * signals, then picks a candidate by position. With no candidate it emits a proxy box or a
 * fallback hold. With a candidate it scores the evidence, may swap in a nominee, and passes
 * everything to IdentityFrameCommit.commitFrame, then reads the changed values back from the
 * DirIO. Audit lines are written to log only when logEnabled, and they never change a decision.
 */
package com.jaldanor.app

import kotlin.math.abs

/**
 * Has no fields. Per-run state lives in trackDir's locals and in the arguments it mutates.
 */
object IdentityFrameLoop {

    /**
     * Visits the indices of order, which may run forward or backward from aIdx, and fills sb,
     * sconf and, when given, snapshotOut only at those indices. times, dets and frameAudits share
     * one frame index. frameAudits may be shorter because it is read with getOrNull. aIdx must be
     * a valid index into times and dets. If order includes aIdx, that frame is processed like any
     * other, with frameDt 0.
     */
    internal fun trackDir(
        order: IntProgression,
        aIdx: Int,
        anchor: Det,
        profile: SceneProfile,
        times: List<Long>,
        dets: List<List<Det>>,
        frameAudits: List<FrameDetectionAudit>?,
        sb: Array<Box?>,
        sconf: FloatArray,
        log: StringBuilder,
        logEnabled: Boolean,
        dirTag: String,
        snapshotOut: Array<ContinuousSubjectTrackerV2.FrameTrackSnapshot?>? = null,
        skelGuide: SkeletonGuide.Guide? = null,
        deadVeto: ContinuousSubjectTrackerV2.DeadSwitchVeto? = null,
    ) {
        val identity = profile.identity
        // Every box slot of the state starts at the anchor box with TRUSTED provenance, so the
        // first frame's continuity checks measure against the anchor itself.
        val state = TrackingState(anchor.box, anchor.box, anchor.box, TrackProvenance.TRUSTED)
        // Anchors start from the anchor box, its center x and its timestamp. The three trailing
        // nullable fields stay empty until later frames fill them.
        val anchors = SubjectTrackingAnchors(anchor.box, anchor.box.cx, times[aIdx], null, null, null)
        // Seeding prevT with the anchor time makes the first visited frame's frameDt its distance
        // in time from the anchor.
        var prevT = times[aIdx]
        // Starting in STRONG_FOLLOW means that if the first frame loses the subject,
        // lostSubjectAnchor is set from lastStrongBox, and snap flags the strong-to-weak
        // transition.
        var prevMode = ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW
        // Holds one timestamp per roster member, all starting at the anchor time. An entry is
        // refreshed when some non-primary detection resembles that member. The array is passed to
        // EvidenceEvaluator.assess on every candidate frame.
        val rosterLastSeen = LongArray(profile.roster.size) { times[aIdx] }
        val auditRuntime = AuditRuntime()
        // The anchor frame is recorded with the flag true. The null-candidate branches below
        // record their frames with false.
        auditRuntime.recordFrame(dets[aIdx], true)
        // Seeded with the anchor frame's detections. Its per-frame observe result, lowPose, feeds
        // proxy selection and the low-pose audit line.
        val cohortTracker = ActiveDancerCohortTracker(profile, dets[aIdx], anchor)
        val proxyRuntime = ProxyRuntime(anchor.box, times[aIdx])
        val recoveryPending = RecoveryPendingRuntime()
        // 最近 4 帧的 hold 状态（滞回判定用）
        val holdHistory = ArrayDeque<Boolean>()
        // Fixed for the whole run to the anchor frame's detections, or null when the flag is off.
        // It is only forwarded to FrameCtx.
        val holdSizeField: List<Det>? = if (FeatureFlags.holdSizeVetoFieldScale) dets[aIdx] else null
        // The reference pool for merge reclaim and split reclaim. It starts as the anchor frame's
        // detections that carry a histogram, and afterwards changes only when commitFrame returns
        // a new list through io.
        var lastStrongCandidates: List<Det> = if (FeatureFlags.mergeGuard) {
            dets[aIdx].filter { it.hist != null }
        } else emptyList()
        // 跨帧状态：MergeGuard、dead 场滞回、上一帧带 hist 的检测
        var deadFieldMax = Float.NaN
        // The histogram-detection count on the frame before the merge was detected. The merge is
        // released once a frame shows at least that many again.
        var mergePreCount = 0
        var mergeActive = false
        // The number of reclaim-window frames left after a merge is released. It is also
        // overwritten from io after each commit.
        var mergeCountdown = 0
        // Non-null only on frames where the post-merge reclaim window or a split reclaim is open.
        // It then becomes the nominator's pool.
        var reclaimRef: List<Det>? = null
        var splitReclaim = false
        // Fed to IdentityGuard.isUncertain. It is set true after a detector-failure fallback,
        // false after a proxy frame, and otherwise whatever commitFrame leaves in io.
        var prevWasFallback = false
        var camOwnTrackExemptActive = false
        // Hysteresis latch for the live-field appearance check. It changes only when the field
        // maximum leaves the 0.5 to 0.55 band.
        var lowSimFieldDead = false
        // The previous candidate frame's frameDead. When this frame's field maximum falls inside
        // the hysteresis band, deadRescue reuses it.
        var deadFieldLatch = false
        // Stays null until a frame computes histogram detections. Merge detection and nomination
        // both require it, so neither runs on the first visited frame.
        var prevHistDets: List<Det>? = null
        for (i in order) {
            // abs keeps the gap positive when order runs backward in time. For example, times 2000
            // then 1960 give frameDt 40.
            val frameDt = abs(times[i] - prevT)
            prevT = times[i]
            // Here reach depends only on frameDt, so a larger gap between visited frames can
            // change how far a candidate may be from the search center.
            val reach = MotionContinuityParams.reach(frameDt)
            // Captured before anything in this frame moves the focus. It is logged as focus_in and
            // passed to FrameCtx.
            val focusCx = state.focusCx

            // 写入本帧快照，并记录 hold 历史
            fun snap(
                mode: ContinuousSubjectTrackerV2.FollowMode,
                hold: Boolean,
                reason: String,
                continuity: Float,
                score: Float = Float.NaN,
                flagged: Boolean = false,
                primaryBox: Box? = null,
                secondaryBox: Box? = null,
            ) {
                // A frame counts as holding either because the caller says so or because
                // continuity is below FeatureFlags.holdContinuityMax.
                val holding = hold || continuity < FeatureFlags.holdContinuityMax
                // 仅在此前未连续 hold 时视为进入 hold
                val holdEntered = holding && !(holdHistory.isNotEmpty() && holdHistory.all { it })
                holdHistory.addLast(holding)
                while (holdHistory.size > 4) holdHistory.removeFirst()
                // Returns only after the history is updated, so hysteresis still works when no
                // snapshots are collected.
                if (snapshotOut == null) return
                // Falls back to the last strong box when no lost-subject anchor has been set yet.
                val lostAnchor = anchors.lostSubjectAnchor ?: anchors.lastStrongBox
                // The first argument is true when the previous frame was STRONG_FOLLOW and this
                // one is not. The local prevMode still holds the previous frame's mode here,
                // because both direct calls and commitFrame run snap before prevMode is
                // reassigned.
                snapshotOut[i] = ContinuousSubjectTrackerV2.FrameTrackSnapshot(
                    prevMode == ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW &&
                        mode != ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW,
                    lostAnchor.cx,
                    lostAnchor.cy,
                    lostAnchor.y2 - lostAnchor.y1,
                    identitySearchCx = state.identitySearchCx,
                    reach = reach,
                    mode = mode,
                    candidateNull = hold,
                    qualification = reason,
                    continuityJustBroke = holdEntered,
                    evidSim = score,
                    geomBad = flagged,
                    primaryBox = primaryBox,
                    deadNomBox = secondaryBox,
                )
            }

            // Histogram detections are computed only when nomination or the merge guard needs
            // them. Otherwise histDets is empty and histDetsOrNull is null, which keeps
            // prevHistDets null for the next frame.
            val needHistDets = FeatureFlags.assignmentNomination || FeatureFlags.mergeGuard
            val histDets: List<Det> = if (needHistDets) dets[i].filter { it.hist != null } else emptyList()
            val histDetsOrNull: List<Det>? = if (needHistDets) histDets else null
            // Read before this frame mutates auditRuntime, so the audit lines and FrameCtx report
            // the sources as they were when the frame started.
            val inputTrackSource = auditRuntime.trackSource
            val inputCameraSource = auditRuntime.cameraSource
            val inputOutputSource = auditRuntime.outputSource
            val inputPrevIdentityUncertain = auditRuntime.prevIdentityUncertain
            val provenanceName = state.provenance.name
            // abs keeps the age non-negative when the run goes backward in time.
            val strongAgeMs = abs(times[i] - anchors.lastStrongTime)
            val trustedFresh = strongAgeMs <= IdentityRejoinConstants.TRUSTED_CONTINUITY_MAX_AGE_MS
            // The door flag is set only when recoveryDoorAlwaysOpen is on and the last strong
            // sighting has gone stale.
            recoveryPending.activateFromInput(provenanceName, FeatureFlags.recoveryDoorAlwaysOpen && !trustedFresh)
            // Example: with provenance TRUSTED and a 120 ms age within the limit, this gives
            // "camera=CAMERA_FOLLOW(TRUSTED),identity=TRUSTED_TRACK(ageMs=120)".
            val continuityBasis = "camera=CAMERA_FOLLOW($provenanceName),identity=" +
                (if (trustedFresh) "TRUSTED_TRACK(ageMs=$strongAgeMs)" else "TRUSTED_STALE(ageMs=$strongAgeMs)")
            val frameAudit = frameAudits?.getOrNull(i)
            // Called on every frame, whether or not logging is on, so the cohort tracker sees
            // every frame in sequence.
            val lowPose = cohortTracker.observe(dets[i], frameAudit)

            // MergeGuard：两人合并信号 / 释放倒计时 / split 回收窗口
            var mergedNow = false
            if (FeatureFlags.mergeGuard) {
                val mergeFresh = strongAgeMs <= IdentityRejoinConstants.TRUSTED_CONTINUITY_MAX_AGE_MS
                // While a merge is active, three cases apply. A stale trusted track cancels it
                // with no reclaim window. A recovered detection count releases it and opens the
                // window. Otherwise the frame stays merged.
                if (mergeActive) {
                    if (!mergeFresh) {
                        mergeActive = false
                        mergeCountdown = 0
                    } else if (histDets.size >= mergePreCount) {
                        mergeActive = false
                        mergeCountdown = 4
                    } else {
                        mergedNow = true
                    }
                } else if (mergeFresh && prevHistDets != null &&
                    MergeGuardDetector.subjectMergedSignalStrict(prevHistDets, histDets, state.cameraFollowBox, profile)
                ) {
                    // The pre-merge count comes from the previous frame, because the current frame
                    // already shows the merged blob.
                    mergePreCount = prevHistDets.size
                    mergeCountdown = 0
                    mergeActive = true
                    mergedNow = true
                }
                // Cleared every frame, so reclaimRef is non-null only on frames where the window
                // or a split reclaim actually opens it below.
                reclaimRef = null
                // Counts down only while the track is fresh. On the release frame the count goes
                // from 4 to 3 and reclaim is open, so with no change from commitFrame the window
                // covers the release frame and three more.
                if (!mergeActive && !mergedNow && mergeCountdown > 0) {
                    if (mergeFresh) {
                        mergeCountdown--
                        reclaimRef = lastStrongCandidates
                    } else {
                        mergeCountdown = 0
                    }
                }

                splitReclaim = false
                // Split reclaim is considered only when the countdown window did not already
                // supply a pool and no merge is in progress.
                if (FeatureFlags.splitReclaim && reclaimRef == null && !mergeActive && !mergedNow) {
                    // Requires that the previous frame was not strong, that the last strong
                    // sighting is within SPLIT_RECLAIM_MAX_AGE_MS, that there is a non-empty
                    // reference pool, and that the camera box shows a split.
                    if (prevMode != ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW && strongAgeMs <= IdentityRejoinConstants.SPLIT_RECLAIM_MAX_AGE_MS &&
                        lastStrongCandidates.isNotEmpty() &&
                        MergeGuardDetector.splitSignal(state.cameraFollowBox, histDets)
                    ) {
                        if (logEnabled) {
                            // This count of detections covering the camera box is computed only
                            // for the log line.
                            val covered = histDets.count {
                                MergeGuardDetector.coverageOf(it.box, state.cameraFollowBox) >= MergeGuardDetector.COVERAGE_MIN
                            }
                            log.append(String.format(
                                "SPLIT_RECLAIM %s t=%.2f blobCx=%.3f covered=%d refAgeMs=%d refCount=%d curCount=%d\n",
                                dirTag, times[i] / 1000f, state.cameraFollowBox.cx, covered, strongAgeMs,
                                lastStrongCandidates.size, histDets.size
                            ))
                        }
                        reclaimRef = lastStrongCandidates
                        // Tells the nominator, through its last argument, that the pool comes from
                        // a split rather than from a merge release.
                        splitReclaim = true
                    }
                }

                if (logEnabled && (mergeActive || mergedNow || reclaimRef != null)) {
                    log.append(String.format(
                        "MERGE_GUARD %s t=%.2f active=%s mergedNow=%s preCount=%d curCount=%d countdown=%d reclaimWindow=%s\n",
                        dirTag, times[i] / 1000f,
                        if (mergeActive) "T" else "F",
                        if (mergedNow) "T" else "F",
                        mergePreCount, histDets.size, mergeCountdown,
                        if (reclaimRef != null) "T" else "F"
                    ))
                }
            }
            // 审计日志：不参与身份判定与输出
            if (logEnabled) {
                log.append(String.format(
                    "AUDIT_EXPECTED %s t=%.2f %s\n", dirTag, times[i] / 1000f,
                    AuditLogger.expectedNearby(dets[i], frameAudit, state, anchors, reach)
                ))
                log.append(String.format(
                    "AUDIT_GROUP_POSE %s t=%.2f %s\n",
                    dirTag,
                    times[i] / 1000f,
                    AuditLogger.groupPose(dets[i], frameAudit, anchors, auditRuntime)
                ))
                log.append(String.format("AUDIT_GROUP_LOW_POSE %s t=%.2f %s\n", dirTag, times[i] / 1000f, lowPose.audit))
                log.append(String.format(
                    "AUDIT_MERGE %s t=%.2f %s\n", dirTag, times[i] / 1000f,
                    AuditLogger.mergeDiagnostics(dets[i], frameAudit, state, anchors, reach)
                ))
            }
            // Picks the candidate by position relative to the state and reach. It also returns
            // top2, the tie flag, and counts for the exempt, stale-camera and
            // low-confidence-rescue diagnostics that are logged below.
            val geometrySelection = ContinuitySelector.selectByPosition(
                dets[i], state, reach, trustedFresh, strongAgeMs, frameAudit
            )
            if (logEnabled && geometrySelection.exemptCount > 0) {
                // The cap in this line is the literal 0.22, not a value read from the selection.
                log.append(String.format(
                    "CONT_EXEMPT %s t=%.2f n=%d cx=%.3f cont=%.2f searchCx=%.3f anchorDx=%.3f reach=%.3f cap=%.3f\n",
                    dirTag, times[i] / 1000f, geometrySelection.exemptCount, geometrySelection.exemptCx, geometrySelection.exemptCont,
                    state.identitySearchCx, abs(geometrySelection.exemptCx - state.identitySearchCx), reach, 0.22f
                ))
            }
            if (logEnabled && geometrySelection.staleCameraCount > 0) {
                log.append(String.format(
                    "STALE_CAMERA_CONTINUITY %s t=%.2f n=%d cx=%.3f cont=%.3f picked=%s searchCx=%.3f anchorDx=%.3f cameraCx=%.3f reach=%.3f\n",
                    dirTag,
                    times[i] / 1000f,
                    geometrySelection.staleCameraCount,
                    geometrySelection.staleCameraCx,
                    geometrySelection.staleCameraCont,
                    if (geometrySelection.staleCameraPicked) "T" else "F",
                    state.identitySearchCx,
                    abs(geometrySelection.staleCameraCx - state.identitySearchCx),
                    state.focusCx,
                    reach
                ))
            }
            // Flags frames where stale-camera candidates existed but none was reachable from the
            // base search position.
            if (logEnabled && geometrySelection.staleCameraCount > 0 && geometrySelection.staleCameraBaseReachableCount == 0) {
                log.append(String.format(
                    "STALE_CAMERA_EMPTY_ANCHOR %s t=%.2f n=%d cx=%.3f cont=%.3f picked=%s baseReachableCount=0 searchCx=%.3f anchorDx=%.3f cameraCx=%.3f reach=%.3f\n",
                    dirTag,
                    times[i] / 1000f,
                    geometrySelection.staleCameraCount,
                    geometrySelection.staleCameraCx,
                    geometrySelection.staleCameraCont,
                    if (geometrySelection.staleCameraPicked) "T" else "F",
                    state.identitySearchCx,
                    abs(geometrySelection.staleCameraCx - state.identitySearchCx),
                    state.focusCx,
                    reach
                ))
            }
            if (logEnabled && geometrySelection.rescueCount > 0) {
                log.append(String.format(
                    "LOWCONF_RESCUE %s t=%.2f n=%d cx=%.3f score=%.3f picked=%s searchCx=%.3f dx=%.3f reach=%.3f half=%.2f\n",
                    dirTag,
                    times[i] / 1000f,
                    geometrySelection.rescueCount,
                    geometrySelection.rescueCx,
                    geometrySelection.rescueScore,
                    if (geometrySelection.rescuePicked) "T" else "F",
                    state.identitySearchCx,
                    abs(geometrySelection.rescueCx - state.identitySearchCx),
                    reach,
                    MotionContinuityParams.LOWCONF_HALF
                ))
            }
            if (logEnabled) log.append(String.format(
                "AUDIT_CAND %s t=%.2f %s\n", dirTag, times[i] / 1000f,
                ContinuitySelector.auditCandidates(dets[i], state, reach, trustedFresh, strongAgeMs)
            ))
            if (logEnabled) {
                // Log only. For each detection with a histogram, lists its subject similarity, its
                // best roster correlation, its mean part correlation and its mean neighbour
                // correlation.
                val circle = dets[i].filter { it.hist != null }.joinToString(";") { d ->
                    val hist = d.hist!!
                    val subj = subjSim(identity, d)
                    // Gives 0 when the roster is empty.
                    val roster = profile.roster.maxOfOrNull { AppearanceHist.correl(hist, it.hist) } ?: 0f
                    val parts = d.parts
                    var partSum = 0f
                    var partCount = 0
                    if (parts != null) {
                        // Averages only the indices where both the subject part and the detection
                        // part exist. For example, subject parts [a, null, c] against detection
                        // parts [x, y] compare index 0 only, giving partCount 1.
                        for (k in identity.subjParts.indices) {
                            val subjPart = identity.subjParts[k] ?: continue
                            val detPart = parts.getOrNull(k) ?: continue
                            partSum += AppearanceHist.correl(subjPart, detPart)
                            partCount++
                        }
                    }
                    // NaN here prints as NA, which distinguishes "nothing comparable" from a real
                    // correlation of 0.
                    val part = if (partCount > 0) partSum / partCount else Float.NaN
                    val (neighborL, neighborR) = neighborsOf(d, dets[i], profile)
                    var nbrSum = 0f
                    var nbrCount = 0
                    // Each side counts only when both the stored anchor neighbour and this
                    // detection's neighbour on that side exist, so nbr is the mean over zero, one
                    // or two sides.
                    if (anchors.neighborL != null && neighborL != null) {
                        nbrSum += AppearanceHist.correl(anchors.neighborL!!, neighborL)
                        nbrCount++
                    }
                    if (anchors.neighborR != null && neighborR != null) {
                        nbrSum += AppearanceHist.correl(anchors.neighborR!!, neighborR)
                        nbrCount++
                    }
                    val nbr = if (nbrCount > 0) nbrSum / nbrCount else Float.NaN
                    String.format(
                        "cx%.3f(subj=%.3f roster=%.3f part=%s nbr=%s)",
                        d.box.cx, subj, roster,
                        if (part.isNaN()) "NA" else String.format("%.3f", part),
                        if (nbr.isNaN()) "NA" else String.format("%.3f", nbr)
                    )
                }
                log.append(String.format(
                    "AUDIT_CIRCLE %s t=%.2f searchCx=%.3f reach=%.3f [%s]\n", dirTag, times[i] / 1000f,
                    state.identitySearchCx, reach, circle
                ))
            }

            val candidate = geometrySelection.candidate
            if (candidate == null) {
                // With no positional candidate, a proxy from the trajectory or the low-pose cohort
                // may still frame the shot.
                val proxy = proxyRuntime.choose(lowPose, dets[i], frameAudit, anchors, times[i], true)
                if (proxy != null) {
                    // A proxy frame outputs its framing box with confidence 0.
                    sb[i] = proxy.framingBox
                    sconf[i] = 0f
                    // Writes the proxy's identity and framing boxes into the state. Per the audit
                    // line, nothing is written to trusted, last-strong, lock, identity or
                    // neighbour memory.
                    MemoryUpdater.commitProxyOutput(state, proxy.identityBox, proxy.framingBox)
                    val proxyRecoveryDecision = recoveryPending.onTemporaryOutput(proxy.type.name)
                    // The lost anchor is set only on the first non-strong frame after a strong
                    // one. Later loss frames keep it.
                    val lostAnchor = if (prevMode == ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW) {
                        anchors.lostSubjectAnchor = anchors.lastStrongBox
                        String.format("lostAnchor=set@cx%.2f(from_strong)", anchors.lastStrongBox.cx)
                    } else "lostAnchor=keep"
                    // Grows on each proxy frame and is reset to 0 on fallback frames.
                    auditRuntime.safeStreak++
                    auditRuntime.lowSimStreak = 0
                    auditRuntime.framesSinceLastStrong++
                    auditRuntime.framesSinceLastRejoin = auditRuntime.framesSinceLastRejoin?.plus(1)
                    auditRuntime.framesSinceFallback = auditRuntime.framesSinceFallback?.plus(1)
                    auditRuntime.cameraSource = proxy.type.name
                    auditRuntime.outputSource = proxy.type.name
                    auditRuntime.prevIdentityUncertain = true
                    auditRuntime.recordFrame(dets[i], false)
                    if (logEnabled) {
                        log.append(String.format(
                            "AUDIT_QUAL %s t=%.2f primary=NONE top2=NONE status=NO_CREDIBLE_SUBJECT_CANDIDATE reasons=[no_formal_primary] provenance=%s cameraContinuity=NA identityContinuity=NA identityGap=NA identityBasis=NA resolvedFromTwoCandidate=F secondSelection=F next=PROXY_OUTPUT\n",
                            dirTag, times[i] / 1000f, provenanceName
                        ))
                        log.append(String.format(
                            "AUDIT_REJOIN %s t=%.2f primaryCannotStrong=NA recoveryWindowOpen=NA attempted=F windowA=NA windowB=NA candidates=[] primary=NONE primaryDominantEligible=NA dominantContinuity=NA dominantBasis=NA result=SKIP reason=no_primary_candidate\n",
                            dirTag, times[i] / 1000f
                        ))
                        log.append(String.format(
                            "AUDIT_PROXY %s t=%.2f type=%s applied=T %s permissions=CAMERA_OUTPUT_ONLY trustedWrite=F lastStrongWrite=F lockWrite=F identityWrite=F neighborWrite=F dominantBasis=F\n",
                            dirTag,
                            times[i] / 1000f,
                            proxy.type.name,
                            proxy.audit
                        ))
                        log.append(String.format(
                            "AUDIT_RECOVERY_PENDING %s t=%.2f %s\n",
                            dirTag,
                            times[i] / 1000f,
                            proxyRecoveryDecision.audit
                        ))
                        log.append(String.format(
                            "AUDIT_STATE %s t=%.2f geomTop1=NONE resolved=NONE recovery=NONE output=%s qualification=NO_CREDIBLE_SUBJECT_CANDIDATE outputCx=%.3f cameraFollowCx=%.3f cameraTrackCx=%.3f trustedTrackCx=%.3f outputStateCx=%.3f trackProvenance=%s proxyType=%s recoveryPending=OBSERVING atomicCommit=NA cameraContinuity=NA identityContinuity=NA identityGap=NA identityBasis=NA lastStrongCx=%.3f lockCx=%.3f lostCx=%s final=SAFE_FOLLOW inputTrackSource=%s inputCameraSource=%s inputOutputSource=%s trackSource=%s cameraSource=%s outputSource=%s safeStreak=%d lowSimStreak=%d framesSinceLastStrong=%d framesSinceLastRejoin=%s framesSinceFallback=%s prevIdentityUncertain=%s continuityBasis=%s syncOutputCamera=%s syncOutputTrack=F syncOutputLastStrong=F\n",
                            dirTag,
                            times[i] / 1000f,
                            proxy.type.name,
                            proxy.framingBox.cx,
                            state.focusCx,
                            state.cameraFollowBox.cx,
                            state.trustedTrackBox.cx,
                            state.outputBox!!.cx,
                            state.provenance.name,
                            proxy.type.name,
                            anchors.lastStrongBox.cx,
                            anchors.lockCx,
                            anchors.lostSubjectAnchor?.let { String.format("%.3f", it.cx) } ?: "NONE",
                            inputTrackSource,
                            inputCameraSource,
                            inputOutputSource,
                            auditRuntime.trackSource,
                            auditRuntime.cameraSource,
                            auditRuntime.outputSource,
                            auditRuntime.safeStreak,
                            auditRuntime.lowSimStreak,
                            auditRuntime.framesSinceLastStrong,
                            auditRuntime.framesSinceLastRejoin?.toString() ?: "NA",
                            auditRuntime.framesSinceFallback?.toString() ?: "NA",
                            when (inputPrevIdentityUncertain) {
                                null -> "NA"
                                true -> "T"
                                false -> "F"
                            },
                            continuityBasis,
                            if (state.outputBox == state.cameraFollowBox) "T" else "F"
                        ))
                        log.append(String.format(
                            "%s t=%.2f focus_in=%.2f reach=%.2f(frameDt=%.2f) candidate=null \u2192 SAFE_FOLLOW proxy=%s focus_out=%.2f memory=FROZEN %s | uncertain=T nonDancerRisk=NA lowSim=NA geomFreeze=F localRejoin=none twoCand=none qualification=NO_CREDIBLE_SUBJECT_CANDIDATE |%s\n",
                            dirTag, times[i] / 1000f, focusCx, reach, frameDt / 1000f,
                            proxy.type.name, state.focusCx,
                            lostAnchor, geometrySelection.breakdown
                        ))
                    }
                    // Marks the frame as holding with continuity 0, so it always counts toward the
                    // hold history.
                    snap(ContinuousSubjectTrackerV2.FollowMode.SAFE_FOLLOW, true, "NO_CREDIBLE_SUBJECT_CANDIDATE", 0f)
                    prevMode = ContinuousSubjectTrackerV2.FollowMode.SAFE_FOLLOW
                    prevWasFallback = false
                } else {
                    // With neither a candidate nor a proxy, the frame has no output box, and the
                    // provenance drops to FALLBACK_HOLD.
                    sb[i] = null
                    sconf[i] = 0f
                    state.outputBox = null
                    state.provenance = TrackProvenance.FALLBACK_HOLD
                    // Clears any proxy so that a stale trajectory is not reused after a detector
                    // failure.
                    proxyRuntime.clearProxy()
                    val fallbackRecoveryDecision = recoveryPending.onTemporaryOutput("FALLBACK_HOLD")
                    val lostAnchor = if (prevMode == ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW) {
                        anchors.lostSubjectAnchor = anchors.lastStrongBox
                        String.format("lostAnchor=set@cx%.2f(from_strong)", anchors.lastStrongBox.cx)
                    } else "lostAnchor=keep"
                    auditRuntime.safeStreak = 0
                    auditRuntime.lowSimStreak = 0
                    auditRuntime.framesSinceLastStrong++
                    auditRuntime.framesSinceLastRejoin = auditRuntime.framesSinceLastRejoin?.plus(1)
                    // Restarts the since-fallback counter, which later proxy frames increment from
                    // 0.
                    auditRuntime.framesSinceFallback = 0
                    auditRuntime.cameraSource = "FALLBACK_HOLD_FROM_$inputCameraSource"
                    auditRuntime.outputSource = "FALLBACK_NONE"
                    // null marks "unknown" rather than certain or uncertain. The next frame's
                    // audit prints it as NA.
                    auditRuntime.prevIdentityUncertain = null
                    auditRuntime.recordFrame(dets[i], false)
                    if (logEnabled) {
                        log.append(String.format(
                            "AUDIT_QUAL %s t=%.2f primary=NONE top2=NONE status=NO_CREDIBLE_SUBJECT_CANDIDATE reasons=[no_formal_primary] provenance=%s cameraContinuity=NA identityContinuity=NA identityGap=NA identityBasis=NA resolvedFromTwoCandidate=F secondSelection=F next=FALLBACK_HOLD\n",
                            dirTag, times[i] / 1000f, provenanceName
                        ))
                        log.append(String.format(
                            "AUDIT_REJOIN %s t=%.2f primaryCannotStrong=NA recoveryWindowOpen=NA attempted=F windowA=NA windowB=NA candidates=[] primary=NONE primaryDominantEligible=NA dominantContinuity=NA dominantBasis=NA result=SKIP reason=no_primary_candidate\n",
                            dirTag, times[i] / 1000f
                        ))
                        log.append(String.format(
                            "AUDIT_PROXY %s t=%.2f type=NONE applied=F reason=trajectory_expired_or_unavailable permissions=CAMERA_OUTPUT_ONLY trustedWrite=F lastStrongWrite=F lockWrite=F identityWrite=F neighborWrite=F dominantBasis=F\n",
                            dirTag,
                            times[i] / 1000f
                        ))
                        log.append(String.format(
                            "AUDIT_RECOVERY_PENDING %s t=%.2f %s\n",
                            dirTag,
                            times[i] / 1000f,
                            fallbackRecoveryDecision.audit
                        ))
                        log.append(String.format(
                            "AUDIT_STATE %s t=%.2f geomTop1=NONE resolved=NONE recovery=NONE output=NONE qualification=NO_CREDIBLE_SUBJECT_CANDIDATE cameraFollowCx=%.3f cameraTrackCx=%.3f trustedTrackCx=%.3f outputStateCx=NONE trackProvenance=%s proxyType=NONE recoveryPending=OBSERVING atomicCommit=NA cameraContinuity=NA identityContinuity=NA identityGap=NA identityBasis=%s lastStrongCx=%.3f lockCx=%.3f lostCx=%s final=DETECTOR_FAILURE_FALLBACK inputTrackSource=%s inputCameraSource=%s inputOutputSource=%s trackSource=%s cameraSource=%s outputSource=%s safeStreak=%d lowSimStreak=%d framesSinceLastStrong=%d framesSinceLastRejoin=%s framesSinceFallback=%d prevIdentityUncertain=%s continuityBasis=%s syncOutputCamera=NA syncOutputTrack=NA syncOutputLastStrong=NA\n",
                            dirTag,
                            times[i] / 1000f,
                            state.focusCx,
                            state.cameraFollowBox.cx,
                            state.trustedTrackBox.cx,
                            state.provenance.name,
                            if (trustedFresh) "TRUSTED_TRACK" else "TRUSTED_STALE",
                            anchors.lastStrongBox.cx,
                            anchors.lockCx,
                            anchors.lostSubjectAnchor?.let { String.format("%.3f", it.cx) } ?: "NONE",
                            inputTrackSource,
                            inputCameraSource,
                            inputOutputSource,
                            auditRuntime.trackSource,
                            auditRuntime.cameraSource,
                            auditRuntime.outputSource,
                            auditRuntime.safeStreak,
                            auditRuntime.lowSimStreak,
                            auditRuntime.framesSinceLastStrong,
                            auditRuntime.framesSinceLastRejoin?.toString() ?: "NA",
                            auditRuntime.framesSinceFallback ?: 0,
                            when (inputPrevIdentityUncertain) {
                                null -> "NA"
                                true -> "T"
                                false -> "F"
                            },
                            continuityBasis
                        ))
                    }
                    if (logEnabled) log.append(String.format(
                        "%s t=%.2f focus_in=%.2f reach=%.2f(frameDt=%.2f) candidate=null \u2192 DETECTOR_FAILURE_FALLBACK focus_hold=%.2f memory=FROZEN %s | uncertain=NA nonDancerRisk=NA lowSim=NA geomFreeze=F localRejoin=none twoCand=none log:detector_failure |%s\n",
                        dirTag, times[i] / 1000f, focusCx, reach, frameDt / 1000f, state.focusCx,
                        lostAnchor, geometrySelection.breakdown
                    ))
                    snap(ContinuousSubjectTrackerV2.FollowMode.DETECTOR_FAILURE_FALLBACK, true, "NO_CREDIBLE_SUBJECT_CANDIDATE", 0f)
                    prevMode = ContinuousSubjectTrackerV2.FollowMode.DETECTOR_FAILURE_FALLBACK
                    // Setting this true lets the next frame's IdentityGuard.isUncertain know the
                    // subject was just lost to a fallback.
                    prevWasFallback = true
                }
            } else {
                // 平局时由局部双候选裁决器决定主候选
                val primaryCandidate: Det
                val twoCandAudit: String
                val tieTop2 = geometrySelection.top2
                // A tie is resolved only when the selection also supplied a second candidate.
                if (geometrySelection.isTie && tieTop2 != null) {
                    val resolved = LocalTwoCandidateResolver.resolve(candidate, tieTop2, state, profile, identity)
                    primaryCandidate = resolved.picked
                    twoCandAudit = resolved.audit
                } else {
                    primaryCandidate = candidate
                    twoCandAudit = "twoCand=none"
                }
                // Reference equality: the selection's context is reused only when the resolver
                // kept the geometric pick. Otherwise the context is recomputed for the other
                // detection.
                val primaryPick = if (primaryCandidate === geometrySelection.candidate) {
                    geometrySelection
                } else {
                    ContinuitySelector.resolvePrimaryContext(
                        primaryCandidate, dets[i], state, reach, trustedFresh, strongAgeMs, frameAudit
                    )
                }
                // Saved before followCamera moves the camera box. Depth, qualification and
                // nomination all judge against it, and it is restored if a nominee replaces the
                // primary.
                val priorCameraBox = state.cameraFollowBox
                MemoryUpdater.followCamera(state, primaryCandidate)
                // 其他检测与名册成员外观相近时刷新该成员最近出现时间
                if (profile.roster.isNotEmpty()) {
                    for (other in dets[i]) {
                        if (other === primaryCandidate) continue
                        val hist = other.hist ?: continue
                        profile.roster.forEachIndexed { k, member ->
                            if (AppearanceHist.correl(member.hist, hist) >= 0.5f) {
                                rosterLastSeen[k] = times[i]
                            }
                        }
                    }
                }
                // A var because a nominee replaces it with its own non-dancer status.
                var nonDancer = profile.isNonDancer(primaryCandidate.box)
                // Example: continuity 0.4, identity continuity 0.4 and gap 0.3 make identityClear
                // true but identityStrong false, since identityStrong needs 0.55.
                val identityClear = primaryPick.continuity >= 0.3f && primaryPick.identityContinuityAvailable &&
                    primaryPick.identityContinuity >= 0.3f && primaryPick.identityContinuityGap >= 0.25f
                val fieldDead: Boolean
                var candBest: Boolean
                // Measures the best appearance match to the subject signature among this frame's
                // dancer detections that carry a histogram.
                if (FeatureFlags.lowSimVetoNeedsLiveField) {
                    var fieldRawMax = Float.NaN
                    var candRaw = Float.NaN
                    for (d in dets[i]) {
                        val hist = d.hist ?: continue
                        if (profile.isNonDancer(d.box)) continue
                        val sim = AppearanceHist.correlMinHalf(identity.subjSig, hist)
                        if (d === primaryCandidate) candRaw = sim
                        if (fieldRawMax.isNaN() || sim > fieldRawMax) fieldRawMax = sim
                    }
                    // 滞回：低于 0.5 进入 dead，不低于 0.55 退出
                    if (!fieldRawMax.isNaN()) {
                        // Example: a maximum of 0.52 keeps the previous state, 0.48 sets it dead,
                        // and 0.56 clears it. If no detection qualifies, the latch is left
                        // unchanged.
                        if (fieldRawMax < 0.5f) {
                            lowSimFieldDead = true
                        } else if (fieldRawMax >= 0.55f) {
                            lowSimFieldDead = false
                        }
                    }
                    // True when the primary matches or beats every other dancer. It is false if
                    // the primary is a non-dancer or lacks a histogram, because then candRaw stays
                    // NaN.
                    val best = !candRaw.isNaN() && !fieldRawMax.isNaN() && candRaw >= fieldRawMax
                    if (logEnabled) {
                        log.append(String.format(
                            "FIELD_APPEARANCE %s t=%.2f fieldRawMax=%s candRaw=%s dead=%s candBest=%s (\u8fdb<%.2f \u51fa>=%.2f)\n",
                            dirTag,
                            times[i] / 1000f,
                            if (fieldRawMax.isNaN()) "NA" else String.format("%.3f", fieldRawMax),
                            if (candRaw.isNaN()) "NA" else String.format("%.3f", candRaw),
                            if (lowSimFieldDead) "T" else "F",
                            if (best) "T" else "F",
                            0.5f,
                            0.55f
                        ))
                    }
                    fieldDead = lowSimFieldDead
                    candBest = best
                } else {
                    // With the flag off, the field is never treated as dead.
                    fieldDead = false
                    candBest = false
                }
                val geomAnomaly = EvidenceEvaluator.geomAnomaly(primaryCandidate, identity, profile)
                // Uses the previous frame's mode and fallback flag, so the same candidate can be
                // uncertain right after a loss and certain in steady tracking.
                val uncertain = IdentityGuard.isUncertain(prevMode, prevWasFallback, primaryPick, reach, geomAnomaly)
                val identityStrong = primaryPick.identityContinuityAvailable &&
                    primaryPick.identityContinuity >= 0.55f && primaryPick.identityContinuityGap >= 0.25f
                // Compared against the camera box from before this frame. It is a var because a
                // nominee gets its own evaluation.
                var depthEval = DepthShrinkEvaluator.evaluate(primaryCandidate, priorCameraBox, primaryPick, identityStrong)
                // null when there is no skeleton guide. The log line below reports whether the
                // skeleton value exceeded the geometric similarity.
                val skelRescue = skelGuide?.rescueFor(times[i], primaryCandidate.box)
                val report = EvidenceEvaluator.assess(
                    primaryCandidate, dets[i], profile, identity, anchors, rosterLastSeen, times[i],
                    nonDancer, uncertain, identityStrong, skelRescue, priorCameraBox, fieldDead, candBest,
                    primaryPick.identityContinuityAvailable, primaryPick.reachableCount == 1, identityClear,
                    mergedNow, depthEval != null && depthEval.unconfirmed
                )
                if (logEnabled && skelRescue != null) {
                    log.append(String.format(
                        "SKEL_RESCUE %s t=%.2f geo=%.2f skel=%.2f applied=%s\n",
                        dirTag, times[i] / 1000f, report.geoSim, skelRescue,
                        if (skelRescue > report.geoSim) "T" else "F"
                    ))
                }
                // The qualification status decides below whether the evidence engine's decision is
                // used or overridden to SAFE_FOLLOW.
                val qualification = CandidateQualificationReviewer.review(
                    primaryPick, report, nonDancer, provenanceName, priorCameraBox
                )

                // 合并回收窗口或无法盖章时，交由 AssignmentNominator 提名替代候选
                val reclaimPool = if (FeatureFlags.mergeGuard) reclaimRef else null
                // The primary can be stamped only when it is a CREDIBLE_PRIMARY and the evidence
                // also reports strongOk.
                val cannotStamp = !(qualification.status == QualificationStatus.CREDIBLE_PRIMARY && report.strongOk)
                // Reclaiming depends only on an open reclaim pool, even when the primary could be
                // stamped.
                val reclaiming = reclaimPool != null
                // Nomination also needs a previous frame with histogram detections to draw from.
                val nominate = FeatureFlags.assignmentNomination && prevHistDets != null && cannotStamp
                var finalCandidate = primaryCandidate
                var finalPick = primaryPick
                var finalReport = report
                var finalQualification = qualification
                var finalUncertain = uncertain
                if (reclaiming || nominate) {
                    // Without reclaiming, this branch runs only through nominate, which already
                    // checked that prevHistDets is non-null.
                    val pool = if (reclaiming) reclaimPool else prevHistDets!!
                    // Reclaiming measures against the trusted track. Plain nomination measures
                    // against the camera box from before this frame.
                    val refCx = if (reclaiming) state.trustedTrackBox.cx else priorCameraBox.cx
                    val nomination = AssignmentNominator.nominate(
                        primaryCandidate, pool, histDets, refCx, priorCameraBox,
                        state.identitySearchCx, reach, profile, identity, state, reclaiming,
                        reclaiming && splitReclaim
                    )
                    if (logEnabled) {
                        log.append(String.format(
                            "ASSIGN_NOM %s t=%.2f primaryCx=%.3f cannotStamp=%s %s\n",
                            dirTag, times[i] / 1000f, primaryCandidate.box.cx,
                            if (cannotStamp) "T" else "F", nomination.audit
                        ))
                    }
                    val nominee = nomination.nominee
                    if (nominee != null) {
                        // Restores the pre-frame camera box, so the nominee's context is not
                        // measured against a box that already moved to the rejected primary.
                        state.cameraFollowBox = priorCameraBox
                        val nomineePick = ContinuitySelector.resolvePrimaryContext(
                            nominee, dets[i], state, reach, trustedFresh, strongAgeMs, frameAudit
                        )
                        MemoryUpdater.followCamera(state, nominee)
                        val nomineeNonDancer = profile.isNonDancer(nominee.box)
                        val nomineeGeomAnomaly = EvidenceEvaluator.geomAnomaly(nominee, identity, profile)
                        val nomineeUncertain = IdentityGuard.isUncertain(
                            prevMode, prevWasFallback, nomineePick, reach, nomineeGeomAnomaly
                        )
                        val nomineeIdentityStrong = nomineePick.identityContinuityAvailable &&
                            nomineePick.identityContinuity >= 0.55f && nomineePick.identityContinuityGap >= 0.25f
                        val nomineeIdentityClear = nomineePick.continuity >= 0.3f && nomineePick.identityContinuityAvailable &&
                            nomineePick.identityContinuity >= 0.3f && nomineePick.identityContinuityGap >= 0.25f
                        val nomineeSkelRescue = skelGuide?.rescueFor(times[i], nominee.box)
                        // Only candBest is recomputed for the nominee. fieldDead describes the
                        // whole field, so it keeps the value computed for the primary.
                        if (FeatureFlags.lowSimVetoNeedsLiveField) {
                            var nomineeRaw = Float.NaN
                            var fieldRawMax = Float.NaN
                            for (d in dets[i]) {
                                val hist = d.hist ?: continue
                                if (profile.isNonDancer(d.box)) continue
                                val sim = AppearanceHist.correlMinHalf(identity.subjSig, hist)
                                if (d === nominee) nomineeRaw = sim
                                if (fieldRawMax.isNaN() || sim > fieldRawMax) fieldRawMax = sim
                            }
                            candBest = !nomineeRaw.isNaN() && !fieldRawMax.isNaN() && nomineeRaw >= fieldRawMax
                        }
                        depthEval = DepthShrinkEvaluator.evaluate(nominee, priorCameraBox, nomineePick, nomineeIdentityStrong)
                        val nomineeReport = EvidenceEvaluator.assess(
                            nominee, dets[i], profile, identity, anchors, rosterLastSeen, times[i],
                            nomineeNonDancer, nomineeUncertain, nomineeIdentityStrong, nomineeSkelRescue,
                            priorCameraBox, fieldDead, candBest, nomineePick.identityContinuityAvailable,
                            nomineePick.reachableCount == 1, nomineeIdentityClear, mergedNow,
                            depthEval != null && depthEval.unconfirmed
                        )
                        val nomineeQualification = CandidateQualificationReviewer.review(
                            nomineePick, nomineeReport, nomineeNonDancer, provenanceName, priorCameraBox
                        )
                        // The nominee replaces every per-candidate result. When there is no
                        // nominee, the primary and its results stand, and the camera stays on the
                        // primary.
                        finalReport = nomineeReport
                        finalQualification = nomineeQualification
                        finalCandidate = nominee
                        finalPick = nomineePick
                        nonDancer = nomineeNonDancer
                        finalUncertain = nomineeUncertain
                    }
                }
                if (logEnabled && depthEval != null) {
                    log.append(String.format(
                        "AUDIT_DEPTH %s t=%.2f candCx=%.3f %s\n",
                        dirTag, times[i] / 1000f, finalCandidate.box.cx, depthEval.audit()
                    ))
                }
                if (logEnabled) {
                    // The label is UNKNOWN when finalCandidate is not one of this frame's
                    // detection objects, since the lookup uses reference equality.
                    val primaryIdx = dets[i].indexOfFirst { it === finalCandidate }
                    val primaryLabel = (if (primaryIdx >= 0) "#$primaryIdx" else "UNKNOWN") +
                        String.format("(cx=%.3f)", finalCandidate.box.cx)
                    val top2 = finalPick.top2
                    val top2Label = top2?.let { t2 ->
                        val top2Idx = dets[i].indexOfFirst { it === t2 }
                        (if (top2Idx >= 0) "#$top2Idx" else "UNKNOWN") + String.format("(cx=%.3f)", t2.box.cx)
                    } ?: "NONE"
                    log.append(String.format(
                        "AUDIT_QUAL %s t=%.2f primary=%s top2=%s status=%s reasons=[%s] provenance=%s cameraContinuity=%.3f identityContinuity=%s identityGap=%s identityBasis=%s resolvedFromTwoCandidate=%s secondSelection=F next=%s\n",
                        dirTag,
                        times[i] / 1000f,
                        primaryLabel,
                        top2Label,
                        finalQualification.status.name,
                        finalQualification.reasons.joinToString("+"),
                        provenanceName,
                        finalPick.continuity,
                        if (finalPick.identityContinuityAvailable) String.format("%.3f", finalPick.identityContinuity) else "NA",
                        if (finalPick.identityContinuityAvailable) String.format("%.3f", finalPick.identityContinuityGap) else "NA",
                        finalPick.identityContinuityBasis,
                        if (finalCandidate === geometrySelection.candidate) "F" else "T",
                        if (finalQualification.status == QualificationStatus.NO_CREDIBLE_SUBJECT_CANDIDATE) {
                            "LOCAL_REJOIN_OR_SAFE_HOLD"
                        } else "EVIDENCE_DECISION"
                    ))
                }
                val engineDecision = FollowDecisionEngine.decide(finalReport)
                // Only a CREDIBLE_PRIMARY uses the engine's mode. Any other status forces
                // SAFE_FOLLOW with a reason such as "no_credible_subject_candidate(a+b)", while
                // keeping the engine's support log.
                val decision = if (finalQualification.status == QualificationStatus.CREDIBLE_PRIMARY) {
                    engineDecision
                } else {
                    FollowDecision(
                        ContinuousSubjectTrackerV2.FollowMode.SAFE_FOLLOW,
                        finalReport.sim,
                        finalQualification.status.name.lowercase() + "(" + finalQualification.reasons.joinToString("+") + ")",
                        engineDecision.supportLog
                    )
                }
                val frameDeadMax: Float
                val frameDead: Boolean
                // The same field maximum as the live-field check, computed separately for
                // deadRescue with its own latch.
                if (FeatureFlags.deadRescue) {
                    var fieldMax = Float.NaN
                    for (d in dets[i]) {
                        val hist = d.hist ?: continue
                        if (profile.isNonDancer(d.box)) continue
                        val sim = AppearanceHist.correlMinHalf(identity.subjSig, hist)
                        // A NaN similarity never passes sim > fieldMax, so after the first value
                        // it cannot replace the maximum.
                        if (!fieldMax.isNaN() && !(sim > fieldMax)) continue
                        fieldMax = sim
                    }
                    frameDead = if (!fieldMax.isNaN()) {
                        // Hysteresis on the previous frame's latch: below 0.5 the field is dead,
                        // at 0.55 or above it is live, and in between, or with no qualifying
                        // detection, the last value is kept.
                        if (fieldMax < 0.5f) true else if (fieldMax >= 0.55f) false else deadFieldLatch
                    } else deadFieldLatch
                    frameDeadMax = fieldMax
                } else {
                    // With deadRescue off, frameDead is false and the stored maximum is carried
                    // forward unchanged.
                    frameDeadMax = deadFieldMax
                    frameDead = false
                }
                // The same test as cannotStamp, applied to the final candidate after any
                // nomination.
                val cannotStrong = !(finalReport.strongOk && finalQualification.status == QualificationStatus.CREDIBLE_PRIMARY)
                // Rejoin is considered after a safe or fallback frame, or whenever the final
                // candidate cannot go strong.
                val rejoinEligible = prevMode == ContinuousSubjectTrackerV2.FollowMode.SAFE_FOLLOW ||
                    prevMode == ContinuousSubjectTrackerV2.FollowMode.DETECTOR_FAILURE_FALLBACK || cannotStrong
                // Bundles the shared state and the cross-frame values that commitFrame may change.
                // The fields read back below are the only ones this loop takes from it.
                val io = DirIO(
                    profile, identity, times, dets, sb, sconf, log, logEnabled, dirTag,
                    snapshotOut, skelGuide, deadVeto, state, anchors, rosterLastSeen, auditRuntime,
                    proxyRuntime, recoveryPending, frameDead, frameDeadMax, prevMode, prevWasFallback,
                    mergeCountdown, lastStrongCandidates, camOwnTrackExemptActive
                )
                val ctx = FrameCtx(
                    i, frameDt, reach, focusCx, histDets, inputTrackSource, inputCameraSource,
                    inputOutputSource, inputPrevIdentityUncertain, provenanceName, trustedFresh,
                    continuityBasis, frameAudit, lowPose, geometrySelection, finalCandidate, twoCandAudit,
                    finalPick, priorCameraBox, nonDancer, finalUncertain, finalReport, finalQualification,
                    decision, cannotStrong, rejoinEligible, holdSizeField
                )
                // Writes this frame's output, memory and snapshot. It receives snap so the hold
                // history advances on candidate frames too.
                IdentityFrameCommit.commitFrame(ctx, io, ::snap)
                // Read back from io, because commitFrame decides the mode and fallback flag that
                // the next frame's checks depend on.
                prevMode = io.prevMode
                prevWasFallback = io.prevWasFallback
                mergeCountdown = io.mergeReclaimCountdown
                lastStrongCandidates = io.lastStrongCandidates
                camOwnTrackExemptActive = io.camOwnTrackExemptActive
                // Adds the exemption flag to the snapshot that commitFrame wrote through snap. It
                // does nothing if no snapshot was written for this index.
                if (snapshotOut != null) {
                    val snapshot = snapshotOut[i]
                    if (snapshot != null) {
                        snapshotOut[i] = snapshot.copy(camOwnTrackExemptActive = camOwnTrackExemptActive)
                    }
                }
                // The latches advance only on candidate frames. Proxy and fallback frames leave
                // them as they were.
                deadFieldLatch = frameDead
                deadFieldMax = frameDeadMax
                lowSimFieldDead = fieldDead
            }
            // Updated on every frame, including null-candidate frames, so merge detection and
            // nomination always compare with the frame visited just before.
            prevHistDets = histDetsOrNull
        }
    }
}
