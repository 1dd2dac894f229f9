package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Seed neighbor fallback. When another detection occludes the bottom edge of the seed picked in the
// 建档帧, this re-examines the ±500 ms neighborhood around the picked frame for a clean, unique,
// taller detection of the same dancer and re-anchors the seed there. When no clean neighbor exists
// it keeps the original seed frame and logs why.
object SeedNeighborRefine {
    const val H_GAIN = 1.10f
    const val STILL_TOL = 0.02f
    const val COVER = 0.30f
    const val LOCAL = 0.15f
    const val IOU_MIN = 0.30f
    const val DT_MAX_MS = 500L

    fun iou(a: Box, b: Box): Float = ContinuitySelector.iou(a, b)

    // Detections overlapping the picked box horizontally whose bottom extends meaningfully below it
    // while their top starts above its bottom — a bottom-edge occluder. A fully-above / disjoint box is not one.
    internal fun bottomOccluders(seed: Box, frame: List<Det>): List<Box> {
        val w = seed.x2 - seed.x1
        return frame.map { it.box }.filter { o ->
            o !== seed &&
                o.y2 >= seed.y2 + 0.03f &&
                o.y1 < seed.y2 &&
                (max(0f, min(seed.x2, o.x2) - max(seed.x1, o.x1)) / w) >= COVER
        }
    }

    class Result(val idx: Int, val det: Det?, val audit: String?)

    // Returns a cleaner seed near the original, or keeps the original with an explanation.
    fun refine(times: List<Long>, dets: List<List<Det>>, aIdx: Int, seed: Det): Result {
        val occ = bottomOccluders(seed.box, dets[aIdx])
        /**
         * No bottom occluder means the seed stays as picked, with no audit line.
         */
        if (occ.isEmpty()) return Result(aIdx, null, null)
        /**
         * Neighbors are tried nearest-first, so the closest frame that passes every check wins.
         */
        val order = times.indices.filter { it != aIdx && abs(times[it] - times[aIdx]) <= DT_MAX_MS }
            .sortedBy { abs(times[it] - times[aIdx]) }
        val trace = StringBuilder()
        for (bi in order) {
            val b = dets[bi]
            if (b.isEmpty()) continue
            val r = b.sortedByDescending { iou(seed.box, it.box) }[0]
            val bestIou = iou(seed.box, r.box)
            // With a single detection in the neighbor frame, the runner-up score is 0.
            val secondIou = if (b.size > 1) iou(seed.box, b.sortedByDescending { iou(seed.box, it.box) }[1].box) else 0f
            val partner = dets[aIdx].maxByOrNull { iou(it.box, r.box) }
            // The match must be mutual: the picked frame's best partner for r is the seed itself.
            val oneToOne = partner === seed && bestIou >= IOU_MIN
            val samePlace = abs(r.box.cx - seed.box.cx) <= STILL_TOL && abs(r.box.y1 - seed.box.y1) <= STILL_TOL
            val clean = b.filter { it !== r }.map { iou(r.box, it.box) }.maxOrNull() ?: 0f
            // Unique when the runner-up scores under half the best match and r overlaps no other
            // neighbor detection by LOCAL or more.
            val isUnique = secondIou < bestIou / 2f && clean < LOCAL
            // The neighbor must be at least 10% taller and reach at least 0.03 lower.
            val moreComplete = (boxHeight(r.box) / boxHeight(seed.box)) >= H_GAIN && (r.box.y2 - seed.box.y2) >= 0.03f
            val hasHist = r.hist != null
            // For example, 1200 ms against 1000 ms gives +0.20.
            val off = (times[bi] - times[aIdx]).toFloat() / 1000f   // seconds relative to the picked frame
            trace.append("dt%+.2f(1:1=%s still=%s uniq=%s cmpl=%s hist=%s) ".format(
                off, flag(oneToOne), flag(samePlace), flag(isUnique), flag(moreComplete), flag(hasHist)))
            if (oneToOne && samePlace && isUnique && moreComplete && hasHist) {
                // Whole-group invariance: every detection near the seed in the picked frame forms a
                // clean 1:1 match with a detection of the neighbor frame.
                val nearA = dets[aIdx].filter { abs(it.box.cx - seed.box.cx) <= LOCAL }
                val nearB = b.filter { abs(it.box.cx - seed.box.cx) <= LOCAL }
                // groupClean is reported in the audit only and does not gate the switch.
                val groupClean = nearA.size == nearB.size && nearA.all { m ->
                    val pb = b.maxByOrNull { iou(m.box, it.box) }!!
                    iou(m.box, pb.box) >= IOU_MIN &&
                        dets[aIdx].maxByOrNull { iou(it.box, pb.box) } === m
                }
                val ph = boxHeight(seed.box); val nh = boxHeight(r.box)
                val audit = "SEED_NEIGHBOR_REFINE 建档帧 t=%.2f→%.2f dt=%+.2f seedH=%.3f→%.3f foot=%.3f→%.3f iou=%.2f second=%.2f clean=%.2f occluders=%s localOneToOne=%s tried=[%s]".format(
                    times[aIdx] / 1000f, times[bi] / 1000f, off, ph, nh, seed.box.y2, r.box.y2,
                    bestIou, secondIou, clean, occ.joinToString(",") { "%.3f".format(it.cx) }, flag(groupClean),
                    trace.toString().trim())
                return Result(bi, r, audit)
            }
        }
        val audit = "SEED_NEIGHBOR_REFINE 保持点名帧 t=%.2f occluders=%s tried=[%s]".format(
            times[aIdx] / 1000f, occ.joinToString(",") { "%.3f".format(it.cx) }, trace.toString().trim())
        return Result(aIdx, null, audit)
    }

    private fun flag(v: Boolean) = if (v) "T" else "F"
    private fun boxHeight(b: Box) = b.y2 - b.y1
}
