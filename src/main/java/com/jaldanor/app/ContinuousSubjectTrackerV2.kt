/*
 * Tracks one chosen subject through a sequence of frames of detections. run picks the detection
 * nearest both the picked time and the seed box as an anchor, optionally refines it, and builds or
 * reuses a scene profile. It then lets IdentityFrameLoop fill the shared boxes and conf arrays,
 * first forward and then backward from the anchor. DeadSwitchVeto and the optional snapshot array
 * are passed through to that loop unchanged. The self-test methods check split detection,
 * near-duplicate removal and frame-to-frame assignment against fixed detection lists.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

object ContinuousSubjectTrackerV2 {
    @Volatile var reidWanted: MutableSet<Det>? = null

    /**
     * Entries are keyed by exact frame time in ms; each FloatArray is read as e[0] against box
     * centre x, e[1] against foot y2 and e[2] against box width.
     */
    class DeadSwitchVeto(private val table: Map<Long, List<FloatArray>>) {
        fun vetoed(tMs: Long, b: Box): Boolean {
            // Only an exact time match can veto; any other time returns false.
            val list = table[tMs] ?: return false
            for (e in list) {
                // Tolerance is half the narrower of entry and box width, e.g. e[2]=0.10 and width
                // 0.06 give tol 0.03, so cx must lie within 0.03 and the foot within 0.08.
                val tol = min(e[2], b.x2 - b.x1) * 0.5f
                if (abs(b.cx - e[0]) <= tol && abs(b.y2 - e[1]) <= 0.08f) return true
            }
            return false
        }
        /**
         * Total number of entries summed over all times.
         */
        val entries: Int get() = table.values.sumOf { it.size }
    }

    /**
     * Per-frame state handed out through run's snapshotOut; the defaults describe a frame with no
     * credible candidate.
     */
    data class FrameTrackSnapshot(
        val turnedFromStrong: Boolean,
        val anchorCx: Float,
        val anchorCy: Float,
        val anchorH: Float = 0f,
        val camOwnTrackExemptActive: Boolean = false,
        val identitySearchCx: Float,
        val reach: Float,
        val mode: FollowMode,
        val candidateNull: Boolean = true,
        val qualification: String = "NO_CREDIBLE_SUBJECT_CANDIDATE",
        val continuityJustBroke: Boolean = false,
        val evidSim: Float = Float.NaN,
        val geomBad: Boolean = false,
        val primaryBox: Box? = null,
        val deadNomBox: Box? = null,
    )

    /**
     * dets is indexed with the same indices as times, so it needs at least times.size lists; boxes
     * stay null for frames the loop does not fill.
     */
    fun run(
        times: List<Long>,
        dets: List<List<Det>>,
        seed: Box,
        pickTimeMs: Long,
        log: StringBuilder,
        logEnabled: Boolean,
        frameAudits: List<FrameDetectionAudit>? = null,
        reuseProfile: SceneProfileHandle? = null,
        snapshotOut: Array<FrameTrackSnapshot?>? = null,
        skelGuide: SkeletonGuide.Guide? = null,
        deadVeto: DeadSwitchVeto? = null,
    ): TrackRunResult {
        val n = times.size
        val boxes = arrayOfNulls<Box>(n)
        val conf = FloatArray(n)
        /**
         * Empty input gives empty arrays, a null seed and profile, and anchorIdx -1.
         */
        if (n == 0) return TrackRunResult(boxes, conf, null, null)
        /**
         * minByOrNull keeps the first minimum, so on a tie the earlier frame becomes pickIdx.
         */
        val pickIdx = times.indices.minByOrNull { kotlin.math.abs(times[it] - pickTimeMs) } ?: 0
        var anchorIdx = -1
        var seedDet: Det? = null
        // Search outward from the picked frame for the nearest detection with a histogram close to the seed
        for (distance in 0 until n) {
            // Checks the earlier frame before the later one at each distance, so it wins ties;
            // e.g. pickIdx 5 at distance 2 tries 3 then 7. At distance 0 both entries are pickIdx.
            for (i in intArrayOf(pickIdx - distance, pickIdx + distance)) {
                if (i !in 0 until n) continue
                // Only detections with a histogram and a centre within 0.15 of the seed centre
                // qualify; the nearest one is taken.
                seedDet = dets[i].filter { it.hist != null }
                    .filter { hypot((it.box.cx - seed.cx).toDouble(), (it.box.cy - seed.cy).toDouble()) < 0.15 }
                    .minByOrNull { hypot((it.box.cx - seed.cx).toDouble(), (it.box.cy - seed.cy).toDouble()) }
                if (seedDet != null) { anchorIdx = i; break }
            }
            if (seedDet != null) break
        }
        /**
         * If no frame has a qualifying detection, every box stays null.
         */
        var anchor = seedDet ?: return TrackRunResult(boxes, conf, null, null)
        if (FeatureFlags.seedNeighborComplete) {
            // Refinement may move the anchor to another frame, so anchorIdx is updated before the
            // tracking ranges are built from it.
            val refined = SeedNeighborRefine.refine(times, dets, anchorIdx, anchor)
            if (logEnabled && refined.audit != null) log.append(refined.audit).append('\n')
            val refinedDet = refined.det
            if (refinedDet != null) {
                anchorIdx = refined.idx
                anchor = refinedDet
            }
        }
        /**
         * A reused handle is used only when the flag is on and it really is a SceneProfile;
         * otherwise the profile is rebuilt.
         */
        val reuseSc = if (FeatureFlags.reuseSceneProfile) reuseProfile as? SceneProfile else null
        val sc = reuseSc ?: SceneProfileBuilder.build(dets, anchorIdx, anchor, log, logEnabled)
        if (logEnabled && reuseSc != null) log.append("== V2 run 复用第一遍场景档案(未重建 nonDancers/roster)==\n")
        /**
         * The anchor frame is fixed with full confidence before either pass runs.
         */
        boxes[anchorIdx] = anchor.box
        conf[anchorIdx] = 1f
        if (logEnabled) log.append("== V2 run n=%d anchorIdx=%d anchorT=%.2f seedCx=%.2f seedFoot=%.2f roster=%d 非舞者=%d ==\n".format(n, anchorIdx, times[anchorIdx] / 1000f, anchor.box.cx, anchor.box.y2, sc.roster.size, sc.nonDancers.size))
        /**
         * Both passes start from the same anchor detection and write disjoint index ranges of the
         * same arrays.
         */
        IdentityFrameLoop.trackDir(anchorIdx + 1 until n, anchorIdx, anchor, sc, times, dets, frameAudits, boxes, conf, log, logEnabled, "F", snapshotOut, skelGuide, deadVeto)
        IdentityFrameLoop.trackDir(anchorIdx - 1 downTo 0, anchorIdx, anchor, sc, times, dets, frameAudits, boxes, conf, log, logEnabled, "B", snapshotOut, skelGuide, deadVeto)
        return TrackRunResult(boxes, conf, anchor, sc, anchorIdx)
    }

    internal fun assignmentSelfTestPasses(): Boolean {
        return FrameAssignment.selfTestPasses()
    }

    /**
     * Detections built here carry no histogram, so run's seed search would skip them.
     */
    private fun makeSplitDet(cx: Float, cy: Float, w: Float, h: Float, confidence: Float = 0.9f): Det {
        val halfW = w / 2f
        val halfH = h / 2f
        return Det(Box(cx - halfW, cy - halfH, cx + halfW, cy + halfH, confidence), null)
    }

    /**
     * Returns false at the first expectation that fails, and true only if all of them hold.
     */
    internal fun splitReclaimSelfTestPasses(): Boolean {
        val frame76 = listOf(
            makeSplitDet(0.336f, 0.668f, 0.064f, 0.289f, confidence = 0.861f),
            makeSplitDet(0.502f, 0.661f, 0.064f, 0.298f, confidence = 0.831f),
            makeSplitDet(0.675f, 0.648f, 0.075f, 0.313f, confidence = 0.874f),
            makeSplitDet(0.259f, 0.675f, 0.055f, 0.249f, confidence = 0.874f),
            makeSplitDet(0.416f, 0.670f, 0.051f, 0.228f, confidence = 0.894f),
            makeSplitDet(0.549f, 0.663f, 0.048f, 0.231f, confidence = 0.775f),
            makeSplitDet(0.707f, 0.643f, 0.043f, 0.260f, confidence = 0.562f),
            makeSplitDet(0.700f, 0.628f, 0.054f, 0.290f, confidence = 0.557f),
        )
        val frame77 = listOf(
            makeSplitDet(0.506f, 0.677f, 0.092f, 0.464f),
            makeSplitDet(0.789f, 0.667f, 0.165f, 0.520f),
            makeSplitDet(0.207f, 0.686f, 0.156f, 0.465f),
            makeSplitDet(0.572f, 0.667f, 0.071f, 0.309f),
            makeSplitDet(0.402f, 0.675f, 0.076f, 0.283f),
            makeSplitDet(0.179f, 0.625f, 0.062f, 0.212f),
        )
        val frame89 = listOf(
            makeSplitDet(0.481f, 0.681f, 0.141f, 0.492f),
            makeSplitDet(0.790f, 0.672f, 0.097f, 0.511f),
            makeSplitDet(0.395f, 0.679f, 0.065f, 0.278f),
            makeSplitDet(0.581f, 0.668f, 0.058f, 0.309f),
            makeSplitDet(0.205f, 0.674f, 0.145f, 0.491f),
            makeSplitDet(0.178f, 0.656f, 0.063f, 0.234f),
        )
        val frame90 = listOf(
            makeSplitDet(0.493f, 0.682f, 0.127f, 0.459f),
            makeSplitDet(0.576f, 0.672f, 0.076f, 0.308f),
            makeSplitDet(0.394f, 0.679f, 0.075f, 0.282f),
            makeSplitDet(0.233f, 0.677f, 0.115f, 0.475f),
            makeSplitDet(0.795f, 0.657f, 0.135f, 0.508f),
            makeSplitDet(0.163f, 0.682f, 0.086f, 0.325f),
            makeSplitDet(0.753f, 0.667f, 0.052f, 0.295f),
        )
        val frame91 = listOf(
            makeSplitDet(0.546f, 0.674f, 0.098f, 0.419f),
            makeSplitDet(0.427f, 0.672f, 0.047f, 0.284f),
            makeSplitDet(0.859f, 0.651f, 0.116f, 0.513f),
            makeSplitDet(0.263f, 0.672f, 0.145f, 0.490f),
            makeSplitDet(0.793f, 0.650f, 0.068f, 0.337f),
            makeSplitDet(0.605f, 0.667f, 0.056f, 0.309f),
            makeSplitDet(0.210f, 0.678f, 0.064f, 0.322f),
        )
        // Index 1 of frame89 is the wide box at cx 0.790.
        val previousBox = frame89[1].box
        if (!MergeGuardDetector.splitSignal(previousBox, frame90)) {
            return false
        }
        if (MergeGuardDetector.splitSignal(frame77[1].box, frame89)) {
            return false
        }
        // Detections 6 and 7 must overlap by more than 0.5 IoU, otherwise the dedup checks below
        // test nothing.
        if (ContinuitySelector.iou(frame76[6].box, frame76[7].box) <= 0.50f) {
            return false
        }
        // With no preferred detection, exactly one of the pair must be dropped, keeping index 6
        // and removing index 7.
        val nearDeduped = dedupNearDuplicates(frame76, null)
        if (nearDeduped.size != frame76.size - 1 ||
            nearDeduped.none { it === frame76[6] } ||
            nearDeduped.any { it === frame76[7] }
        ) {
            return false
        }
        // With index 7 passed as preferred, the choice must reverse.
        val preservedSourcePart = dedupNearDuplicates(frame76, frame76[7])
        if (preservedSourcePart.none { it === frame76[7] } || preservedSourcePart.any { it === frame76[6] }) {
            return false
        }
        val rawPairs = FrameAssignment.pair(frame76.map { it.box }, frame90.map { it.box })
        // A negative index means unpaired; index 6 must stay unpaired when the duplicate is still
        // present.
        if (rawPairs[6] >= 0) {
            return false
        }
        val preferredPairs = FrameAssignment.pair(nearDeduped.map { it.box }, frame90.map { it.box })
        val sourceIdx = nearDeduped.indexOfFirst { it === frame76[6] }
        val partAidx = preferredPairs[sourceIdx]
        // The target in frame90 is identified by its centre within 0.001 of 0.753.
        if (partAidx < 0 || kotlin.math.abs(frame90[partAidx].box.cx - 0.753f) > 0.001f) {
            return false
        }
        val singleDebrisPairs = FrameAssignment.pair(frame76.map { it.box }, frame91.map { it.box })
        val singleDebrisIdx = singleDebrisPairs[6]
        if (singleDebrisIdx < 0 || kotlin.math.abs(frame91[singleDebrisIdx].box.cx - 0.793f) > 0.001f) {
            return false
        }
        return true
    }

    /**
     * anchorIdx stays -1 on the early returns that find no anchor.
     */
    class TrackRunResult(val boxes: Array<Box?>, val conf: FloatArray, val seedDet: Det?, val profile: SceneProfileHandle?, val anchorIdx: Int = -1)
    /**
     * By default no box counts as a non-dancer.
     */
    interface SceneProfileHandle { fun isNonDancerBox(b: Box): Boolean = false }
    enum class FollowMode { STRONG_FOLLOW, SAFE_FOLLOW, DETECTOR_FAILURE_FALLBACK }
}
