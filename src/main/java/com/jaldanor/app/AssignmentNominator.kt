/*
 * Chooses which current-frame detection, if any, should take over from the primary one. It locates
 * the reference detection nearest startCx, follows FrameAssignment.pair to its current-frame
 * partner, then passes that candidate through a reach check, a continuity bottom guard (regular
 * mode only), an appearance gate and finally LocalTwoCandidateResolver. Every rejection returns a
 * null nominee with an audit string naming the reason, and nothing is stored between calls.
 */
package com.jaldanor.app

import kotlin.math.abs

object AssignmentNominator {
    /** Immutable nominate result. */
    class Result(val nominee: Det?, val audit: String)

    /**
     * Nominates the current-frame detection paired with the reference detection nearest startCx.
     *
     * mergeWindow=false: pairCont-vs-others bottom guard, then either the absolute
     * appearance floor (recRaw >= 0.50, when enabled) or the recRaw > priRaw appearance guard.
     *
     * mergeWindow=true: skips the bottom guard and uses only the absolute
     * appearance floor (recRaw >= 0.50).
     *
     * Regular mode resolves (primary, cand), merge-window mode resolves (cand, primary);
     * the candidate is nominated when the resolver picks it.
     */
    fun nominate(
        primary: Det,
        refDets: List<Det>,
        curDets: List<Det>,
        startCx: Float,
        contBasisBox: Box,
        searchCx: Float,
        reach: Float,
        profile: SceneProfile,
        identity: SubjectIdentityProfile,
        cam: TrackingState,
        mergeWindow: Boolean,
        dedupAllowed: Boolean = false
    ): Result {
        val tag = if (mergeWindow) "mergeWindow" else "regular"

        val rawRef = refDets
        val rawCur = curDets
        if (rawRef.isNotEmpty() && rawCur.isNotEmpty()) {
            var rd = rawRef
            var cd = rawCur
            // Dedup runs only when both the global flag and the per-call dedupAllowed are set. The
            // reference list is passed its row nearest startCx and the current list is passed
            // primary.
            if (FeatureFlags.nominateDedup && dedupAllowed) {
                rd = dedupNearDuplicates(rawRef,
                    rawRef.minByOrNull { abs(it.box.cx - startCx) })
                cd = dedupNearDuplicates(rawCur, primary)
            }
            // ddTag stays empty unless a list shrank. For example, 5 reference rows reduced to 4
            // with 3 current rows kept gives " dedup=4/5,3/3".
            val ddTag = if (rd.size == rawRef.size && cd.size == rawCur.size)
                "" else " dedup=%d/%d,%d/%d".format(rd.size, rawRef.size, cd.size, rawCur.size)
            var pi = -1; var bestDx = Float.MAX_VALUE
            rd.forEachIndexed { i, d ->
                val dx = abs(d.box.cx - startCx)
                if (dx < bestDx) { bestDx = dx; pi = i }
            }
            // The start is trusted only when the nearest reference row lies within 0.03 of
            // startCx; otherwise the call ends with start_unreliable.
            if (pi >= 0 && bestDx <= 0.03f) {
                val assignment = FrameAssignment.pair(rd.map { it.box }, cd.map { it.box })
                // assignment is indexed by reference row and holds the paired current index, or a
                // negative value when that row has no partner.
                val ci = assignment[pi]
                if (ci < 0) return Result(null,
                    "mode=$tag$ddTag result=SKIP reason=subject_row_unpaired pi=$pi")
                val cand = cd[ci]
                // This is an identity check, so only the primary object itself counts as
                // nominee_is_primary.
                if (cand === primary) return Result(null,
                    "mode=$tag$ddTag result=SKIP reason=nominee_is_primary " +
                    "cx=%.3f".format(cand.box.cx))
                // Example: with dx 0.18 and reach 0.12, the candidate is outside reach but within
                // 0.22. It is still kept if its continuity to contBasisBox reaches
                // holdContinuityMax, or if its cx is within reach of the basis box and its bottom
                // edge is within 0.14.
                val outsideDx = abs(cand.box.cx - searchCx)
                // Outside reach but within 0.22: exempt by continuity to the basis box
                // or by camera adjacency (close cx and bottom edge to the basis box).
                if (!(outsideDx <= reach) &&
                    !(outsideDx <= 0.22f &&
                        ((FeatureFlags.contExemptOutsideAnchor &&
                            ContinuitySelector.continuity(cand.box, contBasisBox) >=
                                FeatureFlags.holdContinuityMax) ||
                        (FeatureFlags.cameraAdjacentExempt &&
                            abs(cand.box.cx - contBasisBox.cx) <= reach &&
                            abs(cand.box.y2 - contBasisBox.y2) <= 0.14f))))
                    return Result(null,
                        "mode=$tag$ddTag result=SKIP reason=out_of_reach " +
                        "nomineeCx=%.3f dx=%.3f reach=%.3f".format(cand.box.cx, outsideDx, reach))
                val pairCont = ContinuitySelector.continuity(cd[ci].box, rd[pi].box)
                if (!mergeWindow) {
                    // others holds the continuity of every other paired row, and at least two are
                    // required for the median to mean anything.
                    val others = rd.indices.filter { it != pi && assignment[it] >= 0 }
                        .map { ContinuitySelector.continuity(cd[assignment[it]].box, rd[it].box) }
                    if (others.size < 2) return Result(null,
                        "mode=$tag$ddTag result=SKIP reason=too_few_pairs others=${others.size}")
                    // For an even count this takes the upper middle value. With [0.4, 0.6, 0.8,
                    // 0.9] the median is 0.8, so a pairCont of 0.5 gives a gap of 0.3, which
                    // exceeds 0.25 and is rejected.
                    val med = others.sorted()[others.size / 2]
                    val gap = med - pairCont
                    if (gap > 0.25f) return Result(null,
                        "mode=$tag$ddTag result=SKIP reason=bottom_guard " +
                        "mine=%.3f med=%.3f gap=%.3f>%.2f".format(pairCont, med, gap, 0.25))
                }
                // appearance gate — mergeWindow: absolute floor only (recRaw >= 0.50)
                // regular: absolute floor (when enabled) OR recRaw > priRaw
                val recRaw = if (cand.hist != null) subjSim(identity, cand, false) else 0f
                // A detection without hist scores 0f, so a candidate with no histogram can never
                // pass the 0.50 floor.
                val priRaw = if (primary.hist != null) subjSim(identity, primary, false) else 0f
                if (mergeWindow) {
                    if (recRaw < 0.50f)
                        return Result(null,
                            "mode=$tag$ddTag result=SKIP reason=abs_sim_floor recRaw=%.3f<%.2f".format(recRaw,0.50))
                } else if (FeatureFlags.nominateAbsoluteAppearanceFloor) {
                    if (recRaw < 0.50f)
                        return Result(null,
                            "mode=$tag$ddTag result=SKIP reason=abs_sim_floor recRaw=%.3f<%.2f".format(recRaw,0.50))
                } else {
                    if (recRaw <= priRaw)
                        return Result(null,
                            "mode=$tag$ddTag result=SKIP reason=appearance_guard recRaw=%.3f<=priRaw=%.3f".format(recRaw,priRaw))
                }
                // The argument order is swapped in merge-window mode. In both modes the candidate
                // is nominated only when the resolver returns that same object.
                val nomResolve = if (mergeWindow) {
                    LocalTwoCandidateResolver.resolve(cand, primary, cam, profile, identity, true)
                } else {
                    LocalTwoCandidateResolver.resolve(primary, cand, cam, profile, identity, true)
                }
                val nomUsed = nomResolve.picked === cand
                // The resolver's audit marker is relabelled so the nested trace reads as a
                // nomination resolve.
                val nomTrace = nomResolve.audit.replaceFirst("twoCand=used", "nomResolve")
                val base = "mode=$tag$ddTag startCx=%.3f pi=%d pairCont=%.3f nomineeCx=%.3f recRaw=%.3f priRaw=%.3f".format(startCx, pi, pairCont, cand.box.cx, recRaw, priRaw)
                return if (nomUsed) Result(cand,"$base result=NOMINATE resolver=[$nomTrace]")
                       else        Result(null, "$base result=RESOLVER_KEPT_PRIMARY resolver=[$nomTrace]")
            } else {
                return Result(null, "mode=$tag$ddTag result=SKIP reason=start_unreliable startCx=%.3f minDx=%.3f>%.2f".format(startCx, bestDx, 0.03f))
            }
        } else return Result(null, "mode=$tag result=SKIP reason=empty_frames")
    }
}
