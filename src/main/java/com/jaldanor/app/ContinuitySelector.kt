/*
 * Picks which detection in a frame best continues the followed subject, scoring each one with a
 * weighted box-continuity score against the camera-follow box and, when a trusted track is
 * available, against the trusted track box. selectByPosition and resolvePrimaryContext first build
 * the same accepted set. It starts with detections that have a hist and lie within reach of
 * identitySearchCx. Flag-gated exempt detections up to 0.22 away are added, then at most one
 * stale-camera candidate, then rescued low-score detections. Each stage sees the set built so far,
 * so the later stages can skip duplicates. auditCandidates only produces a diagnostic string, and
 * the object keeps no state between calls.
 */
package com.jaldanor.app

import kotlin.math.abs

/**
 * Stateless candidate selection: ranks frame detections by box continuity
 * against the camera-follow and trusted track boxes.
 */
object ContinuitySelector {
    /**
     * Returns low-score audit detections that have a hist, sit within 30% of reach of
     * identitySearchCx, score at least 0.35, and are within 20% of the camera-follow box height.
     * For example, reach 0.2 allows a centre offset of up to 0.06, and a target height of 0.4
     * allows heights from 0.32 to 0.48.
     */
    fun rescuedOf(
        frameAudit: FrameDetectionAudit?,
        cam: TrackingState,
        reach: Float,
        accepted: List<Det> = emptyList(),
    ): List<Det> {
        // With the flag off, nothing is rescued whatever the audit holds.
        if (!FeatureFlags.lowconfRescue) return emptyList()

        val trackCx = cam.identitySearchCx
        val targetHeight = cam.cameraFollowBox.y2 - cam.cameraFollowBox.y1
        // targetHeight is the divisor in the height check below, so a degenerate follow box
        // rescues nothing.
        if (targetHeight <= 0.001f) return emptyList()

        // A null audit counts as no low-score detections, and an IoU above 0.5 with any already
        // accepted box drops the detection as a duplicate.
        return (frameAudit?.lowScoreDets ?: emptyList()).filter { det ->
            det.hist != null
                && abs(det.box.cx - trackCx) <= reach * 0.30f
                && det.box.score >= 0.35f
                && abs((det.box.y2 - det.box.y1) - targetHeight) / targetHeight <= 0.2f
                && accepted.none { acceptedDet -> iou(det.box, acceptedDet.box) > 0.5f }
        }
    }

    /**
     * Supplies at most one extra detection, and only while the trusted track is unavailable and no
     * accepted detection reaches a camera continuity of 0.30. The search is centred on focusCx
     * with the full reach, not on identitySearchCx.
     */
    private fun staleCameraCandidate(
        frameDets: List<Det>,
        accepted: List<Det>,
        cam: TrackingState,
        reach: Float,
        trustedAvailable: Boolean,
    ): Det? {
        if (!FeatureFlags.staleAnchorCameraContinuity || trustedAvailable) return null
        // This is null when accepted is empty, so an empty set always allows the fallback.
        val acceptedContinuity = accepted.maxOfOrNull { continuity(it.box, cam.cameraFollowBox) }
        if (acceptedContinuity != null && acceptedContinuity >= 0.30f) return null
        // Membership is checked by reference, and maxByOrNull keeps the first of equal scores, so
        // frame order breaks ties.
        return frameDets.asSequence()
            .filter { det ->
                det.hist != null
                    && accepted.none { it === det }
                    && abs(det.box.cx - cam.focusCx) <= reach
            }
            .map { det -> det to continuity(det.box, cam.cameraFollowBox) }
            .filter { (_, value) -> value >= 0.30f }
            .maxByOrNull { (_, value) -> value }
            ?.first
    }

    /**
     * Ranks the accepted set by camera continuity and reports the top detection together with
     * gaps, tie and boundary flags, and exemption, rescue and stale-camera diagnostics for the
     * caller.
     */
    fun selectByPosition(
        frameDets: List<Det>,
        cam: TrackingState,
        reach: Float,
        trustedAvailable: Boolean,
        trustedAgeMs: Long,
        frameAudit: FrameDetectionAudit? = null,
    ): PositionPick {
        val trackCx = cam.identitySearchCx
        // A detection without a hist is never accepted by any path in this object.
        val reachable = frameDets.filter { it.hist != null && abs(it.box.cx - trackCx) <= reach }
        val exemptOutsideAnchorEnabled = FeatureFlags.contExemptOutsideAnchor
        val cameraAdjacentEnabled = FeatureFlags.cameraAdjacentExempt
        // Exempt detections lie in the ring beyond reach but within 0.22 of the search centre.
        // They qualify by camera continuity of at least holdContinuityMax, or by sitting within
        // reach of the camera-follow centre with a foot line within 0.14. When reach is 0.22 or
        // more, the ring is empty.
        val outsideAnchor = if (exemptOutsideAnchorEnabled || cameraAdjacentEnabled) {
            frameDets.filter { det ->
                det.hist != null
                    && abs(det.box.cx - trackCx) > reach
                    && abs(det.box.cx - trackCx) <= 0.22f
                    && (
                        (
                            exemptOutsideAnchorEnabled
                                && continuity(det.box, cam.cameraFollowBox) >= FeatureFlags.holdContinuityMax
                            )
                            || (
                            cameraAdjacentEnabled
                                && abs(det.box.cx - cam.cameraFollowBox.cx) <= reach
                                && abs(det.box.y2 - cam.cameraFollowBox.y2) <= 0.14f
                            )
                        )
            }
        } else {
            emptyList()
        }
        val baseAccepted = if (outsideAnchor.isEmpty()) reachable else reachable + outsideAnchor
        // The stale check sees the exempt detections too, so a strong exempt match suppresses the
        // fallback.
        val staleCameraCandidate = staleCameraCandidate(frameDets, baseAccepted, cam, reach, trustedAvailable)
        val continuityAccepted = if (staleCameraCandidate == null) baseAccepted else (baseAccepted + staleCameraCandidate)
        // Passing continuityAccepted lets the IoU check in rescuedOf also skip the stale
        // candidate.
        val rescuedCandidates = rescuedOf(frameAudit, cam, reach, continuityAccepted)
        val accepted = if (rescuedCandidates.isEmpty()) continuityAccepted else (continuityAccepted + rescuedCandidates)
        // This is used only for reporting; ranking below decides the actual pick.
        val cameraAdjacentCandidate = outsideAnchor.maxByOrNull {
            continuity(it.box, cam.cameraFollowBox)
        }
        val identityBasis = if (trustedAvailable) {
            "TRUSTED_TRACK(ageMs=${trustedAgeMs})"
        } else {
            "TRUSTED_STALE(ageMs=${trustedAgeMs})"
        }

        // An empty set returns a pick with no candidate and zeroed scores, but it still reports
        // whether a trusted track is available.
        if (accepted.isEmpty()) {
            return PositionPick(
                candidate = null,
                top2 = null,
                continuity = 0f,
                continuityGap = 0f,
                identityContinuity = 0f,
                identityContinuityGap = 0f,
                identityContinuityAvailable = trustedAvailable,
                identityContinuityBasis = identityBasis,
                reachableCount = 0,
                nearReachBoundary = false,
                isTie = false,
                breakdown = "reach内无检测框(reach=%.2f searchCx=%.3f)".format(reach, trackCx),
            )
        }

        // sortedByDescending is stable, so equal scores keep set order: reachable, then exempt,
        // then stale, then rescued.
        val ranked = accepted.map { det -> det to continuity(det.box, cam.cameraFollowBox) }.sortedByDescending { it.second }
        val best = ranked[0].first
        val bestContinuity = ranked[0].second
        val second = ranked.getOrNull(1)?.first
        // With a single candidate the runner-up counts as -1, so a lone best of 0.6 yields a gap
        // of 1.6.
        val gap = bestContinuity - (ranked.getOrNull(1)?.second ?: -1f)
        // Continuity against the trusted track box; the camera-follow score is bestContinuity.
        val identityContinuity = if (trustedAvailable) continuity(best.box, cam.trustedTrackBox) else 0f
        // The runner-up is taken over every other accepted detection by trusted-box score, not
        // from the camera ranking. The identity gap goes negative when another detection matches
        // the trusted box better than best does, for example 0.4 - 0.55 = -0.15.
        val identityRunnerUp = if (trustedAvailable) {
            accepted.asSequence()
                .filter { it !== best }
                .map { continuity(it.box, cam.trustedTrackBox) }
                .maxOrNull() ?: -1f
        } else {
            0f
        }
        val identityGap = if (trustedAvailable) identityContinuity - identityRunnerUp else 0f
        // With reach 0.2, a best centre more than 0.17 from the search centre sets the flag.
        // Exempt picks always set it because they lie beyond reach.
        val jump = abs(best.box.cx - trackCx) > reach * 0.85f
        // A tie needs a camera gap under 0.05 and centre distances from the search centre that
        // differ by no more than 0.03.
        val ambig = second != null
            && gap < 0.05f
            && abs(abs(best.box.cx - trackCx) - abs(second.box.cx - trackCx)) <= 0.03f

        // NaN marks diagnostics with no matching detection. rescueCx and rescueScore come from the
        // same highest-continuity rescued detection.
        return PositionPick(
            candidate = best,
            top2 = second,
            continuity = bestContinuity,
            continuityGap = gap,
            identityContinuity = identityContinuity,
            identityContinuityGap = identityGap,
            identityContinuityAvailable = trustedAvailable,
            identityContinuityBasis = identityBasis,
            reachableCount = accepted.size,
            nearReachBoundary = jump,
            isTie = ambig,
            breakdown = "可达集%d人 searchCx=%.3f focusCx=%.3f cameraCont=%.2f identityCont=%s identityGap=%s identityBasis=%s".format(
                accepted.size,
                trackCx,
                cam.focusCx,
                bestContinuity,
                if (trustedAvailable) "%.2f".format(identityContinuity) else "NA",
                if (trustedAvailable) "%.2f".format(identityGap) else "NA",
                identityBasis,
            ),
            exemptCount = outsideAnchor.size,
            exemptCx = cameraAdjacentCandidate?.box?.cx ?: Float.NaN,
            exemptCont = cameraAdjacentCandidate?.let { continuity(it.box, cam.cameraFollowBox) } ?: Float.NaN,
            rescueCount = rescuedCandidates.size,
            rescueCx = rescuedCandidates.maxByOrNull { continuity(it.box, cam.cameraFollowBox) }?.box?.cx ?: Float.NaN,
            rescueScore = rescuedCandidates.maxByOrNull { continuity(it.box, cam.cameraFollowBox) }?.box?.score ?: Float.NaN,
            rescuePicked = rescuedCandidates.any { it === best },
            staleCameraCount = if (staleCameraCandidate == null) 0 else 1,
            staleCameraCx = staleCameraCandidate?.box?.cx ?: Float.NaN,
            staleCameraCont = staleCameraCandidate?.let { continuity(it.box, cam.cameraFollowBox) } ?: Float.NaN,
            staleCameraPicked = staleCameraCandidate?.let { it === best } == true,
            staleCameraBaseReachableCount = baseAccepted.size,
        )
    }

    /**
     * Builds the same accepted set as selectByPosition but scores a detection that was already
     * chosen, reporting how far it leads the best other accepted detection. isTie is always false
     * here.
     */
    fun resolvePrimaryContext(
        resolved: Det,
        frameDets: List<Det>,
        cam: TrackingState,
        reach: Float,
        trustedAvailable: Boolean,
        trustedAgeMs: Long,
        frameAudit: FrameDetectionAudit? = null,
    ): PositionPick {
        val trackCx = cam.identitySearchCx
        // Reach and exemption are tested in one pass, so set order follows frameDets rather than
        // reachable-then-exempt.
        val baseAccepted = frameDets.filter {
            it.hist != null
                && (
                    abs(it.box.cx - trackCx) <= reach
                        || (
                        abs(it.box.cx - trackCx) <= 0.22f
                            && (
                            (
                                FeatureFlags.contExemptOutsideAnchor
                                    && continuity(it.box, cam.cameraFollowBox) >= FeatureFlags.holdContinuityMax
                                )
                                || (
                                FeatureFlags.cameraAdjacentExempt
                                    && abs(it.box.cx - cam.cameraFollowBox.cx) <= reach
                                    && abs(it.box.y2 - cam.cameraFollowBox.y2) <= 0.14f
                                )
                            )
                        )
                    )
        }
        val staleCameraCandidate = staleCameraCandidate(frameDets, baseAccepted, cam, reach, trustedAvailable)
        val continuityAccepted = if (staleCameraCandidate == null) baseAccepted else (baseAccepted + staleCameraCandidate)
        val rescuedCandidates = rescuedOf(frameAudit, cam, reach, continuityAccepted)
        val accepted = if (rescuedCandidates.isEmpty()) continuityAccepted else (continuityAccepted + rescuedCandidates)
        // resolved need not be in the set. Filtering by reference keeps equal but distinct boxes
        // as runners-up.
        val runnerUp = accepted.filter { it !== resolved }
        val cameraContinuity = continuity(resolved.box, cam.cameraFollowBox)
        // No runner-up counts as -1, so the gap becomes cameraContinuity + 1.
        val cameraRunnerUp = runnerUp.maxOfOrNull { continuity(it.box, cam.cameraFollowBox) } ?: -1f
        val cameraRunnerUpCandidate = runnerUp.maxByOrNull { continuity(it.box, cam.cameraFollowBox) }
        val identityBasis = if (trustedAvailable) {
            "TRUSTED_TRACK(ageMs=${trustedAgeMs})"
        } else {
            "TRUSTED_STALE(ageMs=${trustedAgeMs})"
        }
        val identityContinuity = if (trustedAvailable) continuity(resolved.box, cam.trustedTrackBox) else 0f
        val identityRunnerUp = if (trustedAvailable) {
            runnerUp.maxOfOrNull { continuity(it.box, cam.trustedTrackBox) } ?: -1f
        } else {
            0f
        }
        val jump = abs(resolved.box.cx - trackCx) > reach * 0.85f

        return PositionPick(
            candidate = resolved,
            top2 = cameraRunnerUpCandidate,
            continuity = cameraContinuity,
            continuityGap = cameraContinuity - cameraRunnerUp,
            identityContinuity = identityContinuity,
            identityContinuityGap = if (trustedAvailable) identityContinuity - identityRunnerUp else 0f,
            identityContinuityAvailable = trustedAvailable,
            identityContinuityBasis = identityBasis,
            reachableCount = accepted.size,
            nearReachBoundary = jump,
            isTie = false,
            breakdown = "resolvedPrimary cameraCont=%.2f identityCont=%s identityGap=%s identityBasis=%s".format(
                cameraContinuity,
                if (trustedAvailable) "%.2f".format(identityContinuity) else "NA",
                if (trustedAvailable) "%.2f".format(identityContinuity - identityRunnerUp) else "NA",
                identityBasis,
            ),
            staleCameraCount = if (staleCameraCandidate == null) 0 else 1,
            staleCameraCx = staleCameraCandidate?.box?.cx ?: Float.NaN,
            staleCameraCont = staleCameraCandidate?.let { continuity(it.box, cam.cameraFollowBox) } ?: Float.NaN,
            staleCameraPicked = staleCameraCandidate?.let { it === resolved } == true,
            staleCameraBaseReachableCount = baseAccepted.size,
        )
    }

    /** Weighted score: overlap, horizontal closeness and height match, minus a foot-line offset penalty. */
    fun continuity(cand: Box, track: Box): Float {
        // Example: IoU 0.5, centres 0.11 apart (dx 0.5), equal heights (dy 1) and feet 0.07 apart
        // (penalty 0.5) give 0.25 + 0.15 + 0.2 - 0.075 = 0.525. The score ranges from -0.15 to
        // 1.0.
        val overlap = iou(cand, track)
        // Centre closeness falls linearly to zero at an offset of 0.22 or more.
        val dx = 1f - minOf(1f, abs(cand.cx - track.cx) / 0.22f)
        val trackHeight = track.y2 - track.y1
        // A degenerate track height sets heightDelta to 1, so the height term contributes nothing.
        val heightDelta = if (trackHeight > 0.001f) abs((cand.y2 - cand.y1) - trackHeight) / trackHeight else 1f
        val dy = 1f - minOf(1f, heightDelta)
        val footPenalty = minOf(1f, abs(cand.y2 - track.y2) / 0.14f)
        return 0.5f * overlap + 0.3f * dx + 0.2f * dy - 0.15f * footPenalty
    }

    /**
     * Builds a one-line diagnostic of every frame detection: hist-null, out of reach, or ranked
     * with its continuity terms. Reach is measured from focusCx, and no exemption, stale or rescue
     * stage is applied.
     */
    fun auditCandidates(
        frameDets: List<Det>,
        cam: TrackingState,
        reach: Float,
        trustedAvailable: Boolean,
        trustedAgeMs: Long,
    ): String {
        data class ReachRow(
            val idx: Int,
            val det: Det,
            val dx: Float,
            val cont: Float,
            val identityCont: Float?,
        )

        val histNullIdx = ArrayList<Int>()
        val outReach = ArrayList<Pair<Int, Float>>()
        val reachable = ArrayList<ReachRow>()

        // The hist check runs first, so a hist-null detection that is also out of reach is listed
        // only as hist_null.
        frameDets.forEachIndexed { i, d ->
            if (d.hist == null) {
                histNullIdx.add(i)
                return@forEachIndexed
            }
            val dx = abs(d.box.cx - cam.focusCx)
            if (dx > reach) {
                outReach.add(i to dx)
                return@forEachIndexed
            }
            reachable.add(
                ReachRow(
                    idx = i,
                    det = d,
                    dx = dx,
                    cont = continuity(d.box, cam.cameraFollowBox),
                    identityCont = if (trustedAvailable) continuity(d.box, cam.trustedTrackBox) else null,
                ),
            )
        }

        val ranked = reachable.sortedByDescending { it.cont }
        val identityBasis = if (trustedAvailable) {
            "TRUSTED_TRACK(ageMs=${trustedAgeMs})"
        } else {
            "TRUSTED_STALE(ageMs=${trustedAgeMs})"
        }

        // Each row shows the detection's frame index, then its 1-based rank by camera continuity.
        val rankedRows = ranked.mapIndexed { rankIndex, r ->
            val box = r.det.box
            val track = cam.cameraFollowBox
            val iouV = iou(box, track)
            val bh = box.y2 - box.y1
            val th = track.y2 - track.y1
            // A degenerate track height reports a ratio of 0.
            val hRatio = if (th > 0.001f) bh / th else 0f
            val footDelta = abs(box.y2 - track.y2)
            // This term uses the distance from focusCx, so the printed terms add up to
            // cameraContinuity only when focusCx equals the camera-follow centre.
            val cxTerm = 1f - minOf(1f, r.dx / 0.22f)
            val sizeTerm = 1f - minOf(1f, if (th > 0.001f) abs(bh - th) / th else 1f)
            val footTerm = minOf(1f, footDelta / 0.14f)
            val aIou = 0.5f * iouV
            val aCx = 0.3f * cxTerm
            val aSz = 0.2f * sizeTerm
            val bFoot = 0.15f * footTerm

            val identityCont = r.identityCont?.let { "%.3f".format(it) } ?: "NA"
            "#%d:r%d(score=%.3f cx=%.3f dx=%.3f iou=%.3f hRatio=%.3f foot=%.3f terms=%.3f+%.3f+%.3f-%.3f cameraContinuity=%.3f identityContinuity=%s)".format(
                r.idx,
                rankIndex + 1,
                box.score,
                box.cx,
                r.dx,
                iouV,
                hRatio,
                footDelta,
                aIou,
                aCx,
                aSz,
                bFoot,
                r.cont,
                identityCont,
            )
        }

        val excludedRows = buildList {
            histNullIdx.forEach { add("#$it:hist_null") }
            outReach.forEach { (idx, dx) -> add("#$idx:out_reach(dx=%.3f)".format(dx)) }
        }

        // histReady counts detections with a hist, so histReady plus histNull equals acceptedDets.
        return "focus=%.3f reach=%.3f cameraTrackCx=%.3f trustedTrackCx=%.3f identityBasis=%s acceptedDets=%d histReady=%d histNull=%d outReach=%d reachable=%d ranked=[%s] excluded=[%s] qualification=CURRENT_V2_NOT_EVALUATED".format(
            cam.focusCx,
            reach,
            cam.cameraFollowBox.cx,
            cam.trustedTrackBox.cx,
            identityBasis,
            frameDets.size,
            frameDets.size - histNullIdx.size,
            histNullIdx.size,
            outReach.size,
            reachable.size,
            rankedRows.joinToString(";"),
            excludedRows.joinToString(";"),
        )
    }

    /**
     * Boxes are corner pairs (x1, y1) to (x2, y2), and the overlap is the intersection of their
     * two spans.
     */
    fun iou(a: Box, b: Box): Float {
        val x1 = maxOf(a.x1, b.x1)
        val y1 = maxOf(a.y1, b.y1)
        val x2 = minOf(a.x2, b.x2)
        val y2 = minOf(a.y2, b.y2)
        val w = x2 - x1
        val h = y2 - y1
        // Disjoint or merely touching boxes score 0.
        if (w <= 0f || h <= 0f) return 0f
        val inter = w * h
        val areaA = (a.x2 - a.x1) * (a.y2 - a.y1)
        val areaB = (b.x2 - b.x1) * (b.y2 - b.y1)
        val union = areaA + areaB - inter
        // This guards the division when both boxes have zero area.
        if (union <= 1e-9f) return 0f
        return inter / union
    }
}
