/*
 * Builds one-line diagnostic text for a frame of detections and returns it without taking part in
 * any tracking decision. Formal detections and low-score boxes are wrapped as candidates labelled
 * F#i or L#i by their list position. expectedNearby tags, for each reference point taken from the
 * anchors and tracking state, the nearest candidate of each kind. groupPose summarises box heights
 * and shapes across the whole frame against recent height medians. mergeDiagnostics tags in-reach
 * formal boxes, plus low-score boxes near expected points, with size and overlap hints measured
 * against lastStrongBox.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// [輔助審計] 審計日志：查詢主體鄰域候選 + 整幀姿態 + 粘連融合診斷（不改變決策）
object AuditLogger {
    private fun boxWidth(b: Box): Float = b.x2 - b.x1
    private fun boxHeight(b: Box): Float = b.y2 - b.y1
    private fun area(b: Box): Float = max(0f, boxWidth(b)) * max(0f, boxHeight(b))
    /**
     * Degenerate boxes with height at most 1e-4 get aspect 0 rather than infinity; a box 0.2 wide
     * and 0.4 tall gives 0.5.
     */
    private fun aspect(b: Box): Float = if (boxHeight(b) > 1e-4f) boxWidth(b) / boxHeight(b) else 0f
    private fun centerDistance(a: Box, cx: Float, cy: Float?): Float =
        if (cy == null) abs(a.cx - cx) else hypot(a.cx - cx, a.cy - cy)
    private fun intersection(a: Box, b: Box): Float {
        val w = min(a.x2, b.x2) - max(a.x1, b.x1)
        val h = min(a.y2, b.y2) - max(a.y1, b.y1)
        // Disjoint or edge-touching boxes yield 0 instead of a negative area.
        return if (w > 0f && h > 0f) w * h else 0f
    }
    private fun iou(a: Box, b: Box): Float {
        val inter = intersection(a, b)
        val union = area(a) + area(b) - inter
        return if (union > 1e-9f) inter / union else 0f
    }
    /**
     * Divides by the smaller area, so a 0.1x0.1 box inside a 0.4x0.4 box scores 1.0 here while its
     * IoU is only 0.0625.
     */
    private fun overlapMin(a: Box, b: Box): Float {
        val minA = min(area(a), area(b))
        return if (minA > 1e-9f) intersection(a, b) / minA else 0f
    }
    /**
     * The overlap is relative to the shorter box, so a short box spanning the middle of a tall one
     * scores 1.0.
     */
    private fun verticalOverlap(a: Box, b: Box): Float {
        val overlap = min(a.y2, b.y2) - max(a.y1, b.y1)
        val minH = min(boxHeight(a), boxHeight(b))
        return if (overlap > 0f && minH > 1e-4f) overlap / minH else 0f
    }
    /**
     * Gives the fraction of the reference area covered by the candidate; the negated test also
     * returns "NA" when the area is NaN.
     */
    private fun coverage(candidate: Box, ref: Box?): String {
        if (ref == null) return "NA"
        val refA = area(ref)
        if (!(refA > 1e-9f)) return "NA"
        return "%.3f".format(intersection(candidate, ref) / refA)
    }

    private fun median(values: List<Float>): Float? {
        if (values.isEmpty()) return null
        val s = values.sorted()
        // For an even count it averages the two middle values, so [1,2,3,4] gives 2.5.
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2f
    }

    private fun fmt(v: Float?): String = v?.let { "%.3f".format(it) } ?: "NA"

    /**
     * A NaN cx marks an absent reference, and a null box switches distances to horizontal only.
     */
    private data class Ref(val name: String, val cx: Float, val box: Box?)
    private data class Candidate(val id: String, val box: Box, val kind: String, val histReady: Boolean)

    // 各參考點附近最近的正式/低分候選
    fun expectedNearby(
        frameDets: List<Det>,
        frameAudit: FrameDetectionAudit?,
        cam: TrackingState,
        anchors: SubjectTrackingAnchors,
        reach: Float,
    ): String {
        /**
         * histReady records whether the detection carries a hist, which candidateTag and
         * mergeDiagnostics use to exclude formal boxes.
         */
        val formal = frameDets.mapIndexed { i, d -> Candidate("F#$i", d.box, "FORMAL", d.hist != null) }
        val lowScore = (frameAudit?.lowScoreBoxes ?: emptyList()).mapIndexed { i, b ->
            Candidate("L#$i", b, "LOW_SCORE", false)
        }
        /**
         * lostAnchor gets NaN when there is no lost anchor, so it prints as NONE; the three
         * point-only refs are matched on x alone.
         */
        val refs = listOf(
            Ref("lastStrongBox", anchors.lastStrongBox.cx, anchors.lastStrongBox),
            Ref("lostAnchor", anchors.lostSubjectAnchor?.cx ?: Float.NaN, anchors.lostSubjectAnchor),
            Ref("trackBox", cam.cameraFollowBox.cx, cam.cameraFollowBox),
            Ref("trustedTrackBox", cam.trustedTrackBox.cx, cam.trustedTrackBox),
            Ref("cameraFocus", cam.focusCx, null),
            Ref("identitySearchCx", cam.identitySearchCx, null),
            Ref("lockCx", anchors.lockCx, null),
        )
        val refStrs = refs.map { ref ->
            if (ref.cx.isNaN()) return@map "${ref.name}=NONE"
            // Candidates are ranked by distance to the reference itself, not to the search centre,
            // so the nearest one may still be out of reach.
            val nearestFormal = formal.minByOrNull { centerDistance(it.box, ref.cx, ref.box?.cy) }
            val nearestLow = lowScore.minByOrNull { centerDistance(it.box, ref.cx, ref.box?.cy) }
            "${ref.name}{formal=${candidateTag(nearestFormal, ref, cam, reach)} low=${candidateTag(nearestLow, ref, cam, reach)}}"
        }
        /**
         * lowScoreTotal is the audit's count while lowScoreShown counts the boxes actually listed,
         * so the two can differ.
         */
        return "formal=${formal.size} lowScoreTotal=${frameAudit?.lowScoreCount ?: 0} lowScoreShown=${lowScore.size} refs=[${refStrs.joinToString(";")}]"
    }

    private fun candidateTag(
        c: Candidate?,
        ref: Ref,
        cam: TrackingState,
        reach: Float,
    ): String {
        if (c == null) return "NONE"
        val b = c.box
        val dx = abs(b.cx - ref.cx)
        val centerDist = centerDistance(b, ref.cx, ref.box?.cy)
        val refH = ref.box?.let { boxHeight(it) }
        val heightRatio = if (refH != null && refH > 1e-4f) boxHeight(b) / refH else null
        val footDelta = ref.box?.let { abs(b.y2 - it.y2) }
        // Reach is measured horizontally from identitySearchCx for every ref; with
        // identitySearchCx 0.5 and reach 0.15, a box at cx 0.7 is 0.2 away and gets out_reach.
        val inReach = abs(b.cx - cam.identitySearchCx) <= reach
        // Reasons are joined with "+" and become "none" when empty; a low-score candidate never
        // gets hist_null.
        val excluded = buildList {
            if (c.kind == "LOW_SCORE") add("below_threshold")
            if (c.kind == "FORMAL" && !c.histReady) add("hist_null")
            if (!inReach) add("out_reach")
        }.ifEmpty { listOf("none") }.joinToString("+")
        return "${c.id}(kind=${c.kind} bbox=${bbox(b)} score=${"%.3f".format(b.score)} " +
            "iou=${ref.box?.let { "%.3f".format(iou(b, it)) } ?: "NA"} " +
            "dx=${"%.3f".format(dx)} centerDist=${"%.3f".format(centerDist)} " +
            "hRatio=${fmt(heightRatio)} footDelta=${fmt(footDelta)} " +
            "inReach=${if (inReach) "T" else "F"} excluded=$excluded)"
    }

    private fun bbox(b: Box): String = "(%.3f,%.3f,%.3f,%.3f)".format(b.x1, b.y1, b.x2, b.y2)

    // 整幀姿態統計
    fun groupPose(
        frameDets: List<Det>,
        frameAudit: FrameDetectionAudit?,
        anchors: SubjectTrackingAnchors,
        runtime: AuditRuntime,
    ): String {
        val heights = frameDets.map { boxHeight(it.box) }.filter { it > 1e-4f }
        val widths = frameDets.map { boxWidth(it.box) }.filter { it > 1e-4f }
        val aspects = frameDets.map { aspect(it.box) }
        val feet = frameDets.map { it.box.y2 }

        // The baseline falls back from recent strong medians to recent history medians, and then
        // to the last strong box height.
        val baseline = median(runtime.recentStrongHeightMedians)
            ?: median(runtime.recentHeightMedians)
            ?: boxHeight(anchors.lastStrongBox)
        // Stays index-aligned with frameDets and gives 0 when the baseline is degenerate, which
        // makes every detection count as low pose.
        val heightToStrong = frameDets.map { if (baseline > 1e-4f) boxHeight(it.box) / baseline else 0f }
        // These lists only cover heights above 1e-4, so their positions can drift from frameDets
        // indices; NaN values print as NA.
        val heightRatioVsStrong = heights.map { h ->
            val s = median(runtime.recentStrongHeightMedians)
            if (s != null && s > 1e-4f) h / s else Float.NaN
        }
        val heightRatioVsHistory = heights.map { h ->
            val m = median(runtime.recentHeightMedians)
            if (m != null && m > 1e-4f) h / m else Float.NaN
        }

        // A detection cannot be both low pose and standing, because standing needs a ratio of at
        // least 0.85 and an aspect below 0.85.
        val suspectedLowPose = frameDets.indices.count { i ->
            val ratio = heightToStrong.getOrElse(i) { 1f }
            val ar = aspect(frameDets[i].box)
            ratio < 0.70f || ar > 1.00f
        }
        val suspectedStanding = frameDets.indices.count { i ->
            val ratio = heightToStrong.getOrElse(i) { 0f }
            ratio >= 0.85f && aspect(frameDets[i].box) < 0.85f
        }
        // The hint needs at least two detections and a strict majority in low pose; with 3
        // detections and 2 low, 4 > 3 sets it.
        val syncDropHint = frameDets.size >= 2 && suspectedLowPose * 2 > frameDets.size

        // stageCandidateCount repeats the formal count, since no stage area is applied.
        return "scope=FULL_FRAME danceArea=UNDEFINED formalDetCount=${frameDets.size} " +
            "lowScoreDetCount=${frameAudit?.lowScoreCount ?: 0} " +
            "stageCandidateCount=${frameDets.size} " +
            "suspectedLowPose=$suspectedLowPose suspectedStanding=$suspectedStanding " +
            "heightMedian=${fmt(median(heights))} widthMedian=${fmt(median(widths))} " +
            "aspectMedian=${fmt(median(aspects))} footMedian=${fmt(median(feet))} " +
            "strongHeightMedian=${fmt(median(runtime.recentStrongHeightMedians))} " +
            "historyHeightMedian=${fmt(median(runtime.recentHeightMedians))} " +
            "heightRatioVsStrong=[${heightRatioVsStrong.joinToString(",") { fmt(if (it.isNaN()) null else it) }}] " +
            "heightRatioVsHistory=[${heightRatioVsHistory.joinToString(",") { fmt(if (it.isNaN()) null else it) }}] " +
            "auditHeuristic=ratio<0.70_or_aspect>1.00 syncHeightDropHint=${if (syncDropHint) "T" else "F"}"
    }

    // 粘連：診斷用箱，不影響融合決斷
    fun mergeDiagnostics(
        frameDets: List<Det>,
        frameAudit: FrameDetectionAudit?,
        cam: TrackingState,
        anchors: SubjectTrackingAnchors,
        reach: Float,
    ): String {
        val formal = frameDets.mapIndexed { i, d -> Candidate("F#$i", d.box, "FORMAL", d.hist != null) }
        // Only formal boxes that have a hist and lie horizontally within reach of identitySearchCx
        // enter the diagnostics.
        val formalReach = formal.filter { it.histReady && abs(it.box.cx - cam.identitySearchCx) <= reach }
        val lowScore = (frameAudit?.lowScoreBoxes ?: emptyList()).mapIndexed { i, b ->
            Candidate("L#$i", b, "LOW_SCORE", false)
        }

        // A null lost anchor is dropped, and the points with a null cy are matched horizontally.
        val expectedPoints = listOf(
            anchors.lastStrongBox.cx to anchors.lastStrongBox.cy,
            anchors.lostSubjectAnchor?.let { it.cx to it.cy },
            cam.cameraFollowBox.cx to cam.cameraFollowBox.cy,
            cam.focusCx to null,
            cam.identitySearchCx to null,
            anchors.lockCx to null,
        ).filterNotNull()
        // Each point picks its nearest low-score box, and deduplicating by id shows a box only
        // once even when it is nearest to several points.
        val expectedNearby = expectedPoints.mapNotNull { (cx, cy) ->
            lowScore.minByOrNull { centerDistance(it.box, cx, cy) }
        }.distinctBy { it.id }

        val diagBoxes = (formalReach + expectedNearby)
        fun mergeTag(c: Candidate): String {
            val b = c.box
            // Neighbours are always formal boxes; a low-score candidate is compared against all of
            // them, and a formal one against the rest.
            val others = formal.filter { it.id != c.id }
            val nearestCenter = others.minOfOrNull { centerDistance(it.box, b.cx, b.cy) }
            // Without neighbours the IoU and overlap fall back to 0, and the nearest distance
            // prints as NA.
            val iouMax = others.maxOfOrNull { iou(b, it.box) } ?: 0f
            val overlapMax = others.maxOfOrNull { overlapMin(b, it.box) } ?: 0f
            val verticalOverlapCount = others.count { verticalOverlap(b, it.box) >= 0.5f }
            // All size ratios are taken against lastStrongBox and become 0 when its width, area or
            // height is degenerate.
            val baseBox = anchors.lastStrongBox
            val widthRatio = if (boxWidth(baseBox) > 1e-4f) boxWidth(b) / boxWidth(baseBox) else 0f
            val areaRatio = if (area(baseBox) > 1e-9f) area(b) / area(baseBox) else 0f
            val aspectChange = abs(aspect(b) - aspect(baseBox))
            val heightRatio = if (boxHeight(baseBox) > 1e-4f) boxHeight(b) / boxHeight(baseBox) else 0f
            val footDelta = abs(b.y2 - baseBox.y2)
            val hints = buildList {
                // For example, a box 0.3 wide against a base 0.15 wide gives a width ratio of 2.0,
                // which is at least 1.60 and is flagged as abnormal_large.
                if (widthRatio >= 1.60f || areaRatio >= 1.80f) add("abnormal_large")
                // The crop hint fires when the box is at most 65% of the base height or its bottom
                // edge has moved by 0.12 or more.
                if (heightRatio <= 0.65f || footDelta >= 0.12f) add("possible_crop")
                if (overlapMax >= 0.50f) add("spatial_overlap_cluster")
                if (verticalOverlapCount >= 2) add("multi_height_overlap")
            }.ifEmpty { listOf("none") }.joinToString("+")
            return "${c.id}(kind=${c.kind} bbox=${bbox(b)} " +
                "widthRatio=${"%.3f".format(widthRatio)} areaRatio=${"%.3f".format(areaRatio)} " +
                "aspectChange=${"%.3f".format(aspectChange)} " +
                "coversLast=${coverage(b, baseBox)} coversLost=${coverage(b, anchors.lostSubjectAnchor)} " +
                "coversPredicted=NA(no_predictor) neighborMaxIoU=${"%.3f".format(iouMax)} " +
                "neighborMaxOverlap=${"%.3f".format(overlapMax)} nearestNeighborDist=${fmt(nearestCenter)} " +
                "verticalOverlapCount=$verticalOverlapCount hints=$hints)"
        }

        // The thresholds text repeats the constants in mergeTag as literals, so changing one
        // requires changing the other.
        return "scope=REACH_PLUS_EXPECTED_NEARBY " +
            "formalReach=${formalReach.size} lowScoreTotal=${frameAudit?.lowScoreCount ?: 0} " +
            "lowScoreShown=${expectedNearby.size} " +
            "boxes=[${diagBoxes.joinToString(";") { mergeTag(it) }}] " +
            "thresholds=AUDIT_ONLY(largeW1.60,largeArea1.80,cropH0.65,foot0.12)"
    }
}
