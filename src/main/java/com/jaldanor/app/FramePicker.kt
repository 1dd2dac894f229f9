/*
 * Picks one video frame for person detection and returns it with its boxes, its time and a mode
 * label. It first scores the frame at 1000 ms. It scans further only when the smartPickFrame flag
 * is on and that frame is not perfect, sampling evenly spaced sync frames within a time budget.
 * Each frame is reduced to a Score: clean (non-overlapping) boxes, total boxes, mean confidence
 * and median box height. Candidates then pass a crowd rule and a height-based pose gate, and at
 * most three are re-extracted precisely and rechecked. Scan bitmaps are recycled once they are
 * scored.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlin.math.max
import kotlin.math.min

object FramePicker {
    const val DETECT_THR = 0.5f
    /**
     * Two boxes whose IoU is 0.15 or more overlap, so neither of them counts as clean.
     */
    const val CLEAN_IOU = 0.15f
    const val POSE_H_RATIO = 0.9f
    private const val SCAN_BUDGET_MS = 2000L
    /**
     * A rechecked frame may have one clean box fewer than its scan score and still be accepted.
     */
    private const val RECHECK_TOLERANCE = 1
    /**
     * Only the three best-ranked candidates are re-extracted precisely.
     */
    private const val MAX_RECHECK = 3

    /**
     * compareTo ignores medH, so two Scores can compare equal without being equal. Total boxes
     * break a tie before confidence: Score(3,5,0.6) ranks above Score(3,4,0.9).
     */
    data class Score(val nClean: Int, val nTotal: Int, val meanConf: Float, val medH: Float = 0f) : Comparable<Score> {
        override fun compareTo(other: Score): Int {
            if (nClean != other.nClean) return nClean.compareTo(other.nClean)
            if (nTotal != other.nTotal) return nTotal.compareTo(other.nTotal)
            return meanConf.compareTo(other.meanConf)
        }
        /**
         * A frame with no boxes is never perfect.
         */
        val perfect get() = nTotal > 0 && nClean == nTotal
    }

    data class PickResult(
        val bitmap: Bitmap,
        val boxes: List<Box>,
        val timeMs: Long,
        val mode: String,
        val scanned: Int,
        val spentMs: Long,
    )

    /**
     * Two boxes (0,0,2,2) and (1,0,3,2) intersect in area 2 with a union of 4+4-2=6, giving an IoU
     * of about 0.33. The result is 0 when the boxes do not overlap or the union area is not
     * positive.
     */
    internal fun iou(a: Box, b: Box): Float {
        val ix = min(a.x2, b.x2) - max(a.x1, b.x1)
        val iy = min(a.y2, b.y2) - max(a.y1, b.y1)
        if (ix <= 0f || iy <= 0f) return 0f
        val inter = ix * iy
        val ua = (a.x2-a.x1)*(a.y2-a.y1) + (b.x2-b.x1)*(b.y2-b.y1) - inter
        return if (ua <= 0f) 0f else inter / ua
    }

    /**
     * The identity check (!==) skips the box itself, but an equal duplicate box still counts as an
     * overlap. Every box is compared with every other box.
     */
    internal fun cleanCount(boxes: List<Box>): Int =
        boxes.count { a -> boxes.none { b -> b !== a && iou(a, b) >= CLEAN_IOU } }

    /**
     * The mean confidence is 0 for an empty list, so an empty frame gets Score(0,0,0,0).
     */
    internal fun scoreOf(boxes: List<Box>): Score =
        Score(cleanCount(boxes), boxes.size, if (boxes.isEmpty()) 0f else boxes.map { it.score }.sum() / boxes.size, medianHeight(boxes))

    /** Median der Box-Hoehe (y2-y1). */
    internal fun medianHeight(boxes: List<Box>): Float {
        if (boxes.isEmpty()) return 0f
        val hs = boxes.map { it.y2 - it.y1 }.sorted()
        val m = hs.size / 2
        // The heights [2,4,6,8] give m=2 and a median of (4+6)/2=5.
        return if (hs.size % 2 == 1) hs[m] else (hs[m - 1] + hs[m]) / 2f
    }

    /** Pick-Reihenfolge: Score absteigend, bei Gleichstand Zeit aufsteigend. */
    internal fun pickOrder(cands: List<Pair<Long, Score>>): List<Pair<Long, Score>> =
        cands.sortedWith(compareByDescending<Pair<Long, Score>> { it.second }.thenBy { it.first })

    /** Early-Stop: Kandidat ist perfekt und hat mindestens so viele Boxen wie die Basis. */
    internal fun earlyStop(s: Score, baseTotal: Int): Boolean = s.perfect && s.nTotal >= baseTotal

    /** Gleichmaessig verteilte Zeitpunkte im sicheren Puffer 0.5..(dur-0.5)s */
    internal fun scanTimes(durMs: Long): List<Long> {
        if (durMs <= 0) return emptyList()
        // Videos under 3 s get three samples. Longer videos get one sample per 2.5 s, clamped to
        // 6..14. For 20000 ms that is 20/2.5 = 8 samples.
        val n = if (durMs < 3000) 3 else (kotlin.math.ceil(durMs / 1000.0 / 2.5).toInt().coerceIn(6, 14))
        // For 10000 ms, lo=500 and hi=9500, and the 6 samples land at 500, 2300, 4100, 5900, 7700
        // and 9500.
        val lo = 500L; val hi = max(lo + 1, durMs - 500)
        return (0 until n).map { lo + (hi - lo) * it / max(1, n - 1) }
    }

    fun choose(ctx: Context, uri: Uri, onScanStart: (() -> Unit)? = null): PickResult? {
        val t0 = SystemClock.elapsedRealtime()
        fun elapsed(since: Long): Long = SystemClock.elapsedRealtime() - since
        // The Detector must be initialised before any detect call.
        Detector.init(ctx)
        // If no frame at 1000 ms can be obtained from either path, there is no result.
        val base = preciseFrame(ctx, uri, 1_000) ?: return null
        val baseBoxes = Detector.detect(base, DETECT_THR)
        val baseScore = scoreOf(baseBoxes)
        if (!FeatureFlags.smartPickFrame || baseScore.perfect) return log(PickResult(base, baseBoxes, 1_000, "fast", 1, elapsed(t0)), baseScore)
        onScanStart?.invoke()   // nur wenn der Scan tatsaechlich laeuft

        // Scan
        val dur = runCatching { MediaMetadataRetriever().run {
            try { setDataSource(ctx, uri); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L } finally { release() }
        } }.getOrDefault(0L)
        // The base is seeded as a candidate so that maxOf has an element and pickOrder can still
        // rank the base first.
        val cands = mutableListOf(1_000L to baseScore)
        runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(ctx, uri)
                    val vw = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                    val vh = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                    val (tw, th) = scaledSize(vw, vh, SAMPLE_LONG_SIDE)
                    val scanT0 = SystemClock.elapsedRealtime()
                    val times = scanTimes(dur)
                    for (tm in times) {
                    // Zeitbudget fuer den gesamten Scan
                    if (SystemClock.elapsedRealtime() - scanT0 > SCAN_BUDGET_MS) break
                    val bmp: Bitmap? = if (Build.VERSION.SDK_INT >= 27)
                        // Times are in microseconds. CLOSEST_SYNC returns a nearby keyframe, so
                        // the time is approximate, which is why winners are re-extracted by
                        // preciseFrame. Below API 27 the frame comes back unscaled.
                        getScaledFrameAtTime(tm * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, tw, th)
                    else
                        getFrameAtTime(tm * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    if (bmp == null) continue
                    val s = scoreOf(Detector.detect(bmp, DETECT_THR))
                    cands.add(tm to s)
                    bmp.recycle()
                    // The scan stops early on a perfect frame that has at least the base's box
                    // count and passes the pose gate.
                    if (earlyStop(s, baseScore.nTotal) && poseOk(s.medH, baseScore.medH)) break
                    }
                } finally { release() }
            }
        }

        // Grosse Crowd: Basis behalten, wenn sie nahe an der maximalen Personenzahl liegt
        val maxN = cands.maxOf { it.second.nTotal }
        // With a base of 19 people and a maximum of 20, 20>10 and 19>=18, so the base is kept.
        if (crowdPrefersBase(baseScore.nTotal, maxN)) {
            return log(PickResult(base, baseBoxes, 1_000, "scan_crowd1s", cands.size, elapsed(t0)), baseScore)
        }

        // Pose-Gate: nur Kandidaten mit medH >= 0.9x Basis-medH
        val poseGated = cands.filter { poseOk(it.second.medH, baseScore.medH) }
        val gated = poseGated.ifEmpty { listOf(1_000L to baseScore) }
        // The number of candidates removed by the gate is reported in the mode label.
        val dropped = cands.size - poseGated.size
        val order = pickOrder(gated).take(MAX_RECHECK)
        for ((t, s) in order) {
            // When the base is reached in rank order, no higher candidate survived its recheck,
            // and the base frame is already precise.
            if (t == 1_000L) return log(PickResult(base, baseBoxes, 1_000, "scan", cands.size, elapsed(t0)), baseScore)
            val pre = preciseFrame(ctx, uri, t) ?: continue
            val boxes = Detector.detect(pre, DETECT_THR)
            val newS = scoreOf(boxes)
            // If the scan found 4 clean boxes, a precise count of 3 is accepted but 2 is not, and
            // an empty detection is always rejected.
            if (boxes.isNotEmpty() && newS.nClean >= s.nClean - RECHECK_TOLERANCE) {
                // The base bitmap is recycled only when another frame replaces it.
                base.recycle()
                val mode = if (dropped > 0) "scan_posegate$dropped" else "scan"
                return log(PickResult(pre, boxes, t, mode, cands.size, elapsed(t0)), newS)
            }
            pre.recycle()
        }
        // Every rechecked candidate failed, so the base is returned.
        return log(PickResult(base, baseBoxes, 1_000, "scan_fallback", cands.size, elapsed(t0)), baseScore)
    }

    /** Skaliertes Bild an der Zeit tMs; bei Fehler Rueckfall auf FrameSampler. */
    private fun preciseFrame(ctx: Context, uri: Uri, tMs: Long): Bitmap? =
        runCatching {
            // Any exception or null frame from this path falls back to FrameSampler.oneFrameNear.
            MediaMetadataRetriever().run {
                try {
                    setDataSource(ctx, uri)
                    val vw = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                    val vh = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                    val (tw, th) = scaledSize(vw, vh, SAMPLE_LONG_SIDE)
                    grabScaledFrame(this, tMs * 1000, tw, th)
                } finally { release() }
            }
        }.getOrNull() ?: FrameSampler.oneFrameNear(ctx, uri, tMs, SAMPLE_LONG_SIDE)

    private fun log(r: PickResult, s: Score): PickResult {
        // The outcome is logged under the SDBENCH tag with the chosen time, the clean/total count,
        // the number of scanned frames and the elapsed time.
        Log.i("SDBENCH", "PICK_FRAME mode=${r.mode} chosen_t=${r.timeMs} nClean=${s.nClean}/${s.nTotal} scanned=${r.scanned} spent=${r.spentMs}ms")
        return r
    }

    // Gating-Regeln als pure Funktionen
    /** Kandidaten-Pose vs Basis-Pose: medH muss mindestens 0.9x Basis-medH sein (Basis ohne Boxen: immer ok). */
    internal fun poseOk(medH: Float, baseMedH: Float): Boolean = baseMedH <= 0f || medH >= POSE_H_RATIO * baseMedH

    /** Basis behalten, wenn die maximale Personenzahl ueber 10 liegt und die Basis mindestens 90% davon erreicht. */
    internal fun crowdPrefersBase(n1s: Int, maxN: Int): Boolean = maxN > 10 && n1s >= maxN * 0.9f
}
