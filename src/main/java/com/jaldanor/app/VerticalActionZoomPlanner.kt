/*
 * Builds a per-frame crop-height curve from a per-frame need signal. plan derives a slow baseline
 * (a rolling low quantile, then smoothed and clamped to the safe bounds) and a fast action curve,
 * then marks frames where the action curve reaches safeHi. It merges and filters those runs into
 * segments and turns each segment into an Event with attack, hold and release spans plus a
 * render-or-skip decision. Rendered events are max-combined into one curve, which is floored by
 * the baseline except on attack and stalled-release frames. The private helpers are stateless
 * array routines used by plan.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

object VerticalActionZoomPlanner {

    /**
     * plan checks these in the order overlap, tail, eligibility, so an event that meets several
     * conditions gets the first match.
     */
    enum class Decision {
        RENDER,
        SKIP_LOWER_BODY_ONLY,
        SKIP_OVERLAPPED_NOT_LARGER,
        SKIP_TAIL_CANNOT_FINISH_RELEASE,
    }

    /**
     * Every index is a frame index into need. releaseStart always equals segmentEnd, and a skipped
     * event's releaseEnd may lie past the last frame.
     */
    data class Event(
        val segmentStart: Int,
        val segmentEnd: Int,
        val signalValley: Int,
        val attackStart: Int,
        val attackEnd: Int,
        val releaseStart: Int,
        val releaseEnd: Int,
        val peak: Float,
        val onsetLevel: Float,
        val decision: Decision,
    )

    /**
     * ch and normal have the same length as need; events holds one entry per segment, skipped ones
     * included.
     */
    data class Result(
        val ch: FloatArray,
        val normal: FloatArray,
        val events: List<Event>,
    )

    /**
     * Each seconds value becomes a frame count by multiplying by fps and rounding, so at 30 fps
     * NORMAL_RADIUS_SECONDS gives a window of 75 frames on either side.
     */
    private const val NORMAL_RADIUS_SECONDS = 2.5f
    private const val NORMAL_QUANTILE = 0.30f
    private const val NORMAL_SMOOTH_SECONDS = 0.75f
    private const val ACTION_SMOOTH_SECONDS = 0.075f
    private const val ACTION_PEAK_EPSILON = 0.001f
    private const val VISIBLE_RELEASE_MOVEMENT = 0.001f
    private const val MAX_DELTA_PEAK_LAG_SECONDS = 0.25f
    private const val RELEASE_RATE_PER_SECOND = 0.05f
    private const val MIN_RELEASE_SECONDS = 1.8f
    private const val MAX_ACTIVE_GAP_SECONDS = 1.0f
    private const val MIN_ACTIVE_SECONDS = 0.2f
    private const val ONSET_LOOKBACK_SECONDS = 1.2f
    private const val ONSET_PEAK_RATIO = 0.10f
    private const val ONSET_FLOOR = 0.01f
    private const val TAIL_GUARD_SECONDS = 0.2f
    private const val MAX_RELEASE_STALL_SECONDS = 0.10f
    private const val RELEASE_MOTION_EPSILON = 0.0000001f

    /**
     * Builds a per-frame crop height: a smoothed low-quantile baseline ("normal"), raised
     * around segments where the smoothed need reaches [safeHi], with an attack ramp up to the
     * peak and a release back down to the baseline.
     */
    fun plan(
        need: FloatArray,
        fps: Int,
        safeLo: Float,
        safeHi: Float,
        eventEligibility: BooleanArray? = null,
    ): Result {
        require(fps > 0) { "fps must be positive" }
        require(!safeLo.isNaN() && !safeLo.isInfinite() && !safeHi.isNaN() && !safeHi.isInfinite() && safeLo <= safeHi) { "safe crop bounds must be finite and ordered" }
        require(need.all { it.isFinite() }) { "need must contain only finite values" }
        // Validation runs before this check, so bad arguments throw even when need is empty.
        if (need.isEmpty()) return Result(FloatArray(0), FloatArray(0), emptyList())

        val fpsF = fps.toFloat()
        val normalRadius = (fpsF * NORMAL_RADIUS_SECONDS).roundToInt()
        val normalSeries = rollingQuantile(need, normalRadius, NORMAL_QUANTILE)
        val normal = gaussianSmooth(normalSeries, fpsF * NORMAL_SMOOTH_SECONDS)
            .map { it.coerceIn(safeLo, safeHi) }
            .toFloatArray()
        val action = gaussianSmooth(need, fpsF * ACTION_SMOOTH_SECONDS)
        val delta = FloatArray(need.size) { action[it] - normal[it] }

        // Only the fast curve is tested against safeHi. Because normal is clamped to at most
        // safeHi, delta is never negative on frames that pass this test.
        val active = BooleanArray(need.size) { action[it] >= safeHi }
        // One-second gaps are filled before runs shorter than 0.2 seconds are dropped, so at 30
        // fps two bursts 20 frames apart become one segment.
        closeShortGaps(active, (fpsF * MAX_ACTIVE_GAP_SECONDS).roundToInt().coerceAtLeast(1))
        val segments = trueSegments(active, (fpsF * MIN_ACTIVE_SECONDS).roundToInt().coerceAtLeast(1))

        // NEGATIVE_INFINITY marks frames no rendered event has touched; maxOf lets the first event
        // write freely and later events only raise values.
        val ch = FloatArray(need.size) { Float.NEGATIVE_INFINITY }
        val coversAttack = BooleanArray(need.size)
        val coversRelease = BooleanArray(need.size)
        val events = ArrayList<Event>(segments.size)
        val lookbackFrames = (fpsF * ONSET_LOOKBACK_SECONDS).roundToInt()
        val releaseLagFrames = (fpsF * MIN_RELEASE_SECONDS).roundToInt().coerceAtLeast(1)
        val tailGuardFrames = (fpsF * TAIL_GUARD_SECONDS).roundToInt().coerceAtLeast(1)
        val maxPeakLagFrames = (fpsF * MAX_DELTA_PEAK_LAG_SECONDS).roundToInt().coerceAtLeast(1)
        // These track only the last RENDER event, so skipped events never make a later event count
        // as overlapping.
        var previousReleaseEnd = -1
        var previousPeak = Float.NEGATIVE_INFINITY

        segments.forEachIndexed { index, (segmentStart, segmentEnd) ->
            val lookbackStart = (segmentStart - lookbackFrames).coerceAtLeast(0)
            // Both peak searches span from 1.2 seconds before the segment to its last frame.
            val deltaPeak = maxIndex(delta, lookbackStart, segmentEnd)
            val earlyAbsolutePeak = firstNearMaxIndex(action, lookbackStart, segmentEnd, ACTION_PEAK_EPSILON)
            // Prefer the delta peak unless it lags the first near-maximum of the action signal too much.
            val attackEnd = if (deltaPeak - earlyAbsolutePeak <= maxPeakLagFrames) {
                deltaPeak
            } else {
                earlyAbsolutePeak
            }
            // renderAttackStart then walks forward from this lowest-delta frame until delta
            // reaches the onset threshold or attackEnd is reached.
            val signalValley = minIndex(delta, lookbackStart, attackEnd)
            val releaseStart = segmentEnd
            // For example, a peak delta of 0.3 gives max(0.01, 0.03) = 0.03, while a negative peak
            // delta leaves the 0.01 floor.
            val onsetThreshold = maxOf(
                ONSET_FLOOR,
                delta[attackEnd].coerceAtLeast(0f) * ONSET_PEAK_RATIO,
            )
            var renderAttackStart = signalValley
            while (renderAttackStart < attackEnd && delta[renderAttackStart] < onsetThreshold) {
                renderAttackStart++
            }
            // The peak uses raw need inside the segment only; it is capped at safeHi and never
            // falls below the baseline at attackEnd.
            val segmentLocalPeak = need.copyOfRange(segmentStart, segmentEnd + 1).max()
            val peakLevel = minOf(safeHi, segmentLocalPeak).coerceAtLeast(normal[attackEnd])
            val releaseOpportunity = (segmentEnd + releaseLagFrames).coerceAtMost(need.lastIndex)
            val restAtReleaseOpportunity = normal[releaseOpportunity]
            // For example, at 30 fps a peakLevel of 0.9 and a rest of 0.7 give 0.2 / 0.05 = 4
            // seconds, so releaseEnd = segmentEnd + 120. Any drop of 0.09 or less uses the
            // 1.8-second minimum, which is 54 frames.
            val releaseEnd = segmentEnd + maxOf(
                MIN_RELEASE_SECONDS,
                (peakLevel - restAtReleaseOpportunity).coerceAtLeast(0f) / RELEASE_RATE_PER_SECOND,
            ).times(fpsF).roundToInt()
            val decision = when {
                // An event overlaps when its attack starts at or before the last rendered release
                // end and its raw peak is no more than 1e-6 above that event's peak.
                renderAttackStart <= previousReleaseEnd && segmentLocalPeak <= previousPeak + 0.000001f ->
                    Decision.SKIP_OVERLAPPED_NOT_LARGER
                // This check also keeps releaseEnd below need.size for every rendered event, which
                // both the fill loop and normal[releaseEnd] rely on.
                releaseEnd >= need.size - tailGuardFrames -> Decision.SKIP_TAIL_CANNOT_FINISH_RELEASE
                // A null array, or a segment index beyond its length, counts as eligible.
                eventEligibility != null && eventEligibility.getOrNull(index) == false -> Decision.SKIP_LOWER_BODY_ONLY
                else -> Decision.RENDER
            }
            events += Event(
                segmentStart,
                segmentEnd,
                signalValley,
                renderAttackStart,
                attackEnd,
                releaseStart,
                releaseEnd,
                peakLevel,
                onsetThreshold,
                decision,
            )
            if (decision == Decision.RENDER) {
                previousReleaseEnd = releaseEnd
                previousPeak = segmentLocalPeak
                val visiblePeak = peakLevel
                val stalledRelease = releaseWouldStall(
                    normal,
                    visiblePeak,
                    releaseStart,
                    releaseEnd,
                    fps,
                )
                val stalledReleaseEnd = if (stalledRelease) normal[releaseEnd] else null
                val attackStartBaseline = normal[renderAttackStart]
                // Starting from any value already drawn at this frame keeps the attack from
                // dipping below an earlier event's release that is still in progress.
                val previousVisible = ch[renderAttackStart].takeIf { it.isFinite() && !it.isNaN() }
                    ?: Float.NEGATIVE_INFINITY
                val visibleStart = maxOf(attackStartBaseline, previousVisible)
                // Frames from renderAttackStart to attackEnd ramp up, frames up to releaseStart
                // hold the peak, and the remaining frames release toward the baseline.
                for (index in renderAttackStart..releaseEnd) {
                    val targetCh = when {
                        index <= attackEnd -> {
                            // coerceAtLeast(1) avoids dividing by zero for a zero-length attack;
                            // in that case the single attack frame takes visibleStart.
                            val progress = (index - renderAttackStart).toFloat() /
                                (attackEnd - renderAttackStart).coerceAtLeast(1)
                            visibleStart + (visiblePeak - visibleStart) * smoothstep(progress)
                        }
                        index <= releaseStart -> visiblePeak
                        stalledRelease -> {
                            // Linear move to the baseline value at the release end.
                            val progress = (index - releaseStart).toFloat() /
                                (releaseEnd - releaseStart).coerceAtLeast(1)
                            visiblePeak + (stalledReleaseEnd!! - visiblePeak) * progress
                        }
                        else -> {
                            val progress = (index - releaseStart).toFloat() /
                                (releaseEnd - releaseStart).coerceAtLeast(1)
                            val blendWeight = 1f - progress
                            // At progress 0.25 a frame is 75% peak and 25% of that frame's
                            // baseline, so the curve lands exactly on normal[releaseEnd] at the
                            // last frame.
                            normal[index] + (visiblePeak - normal[index]) * blendWeight
                        }
                    }
                    // Overlapping events combine by taking the higher value on each frame.
                    ch[index] = maxOf(ch[index], targetCh)
                    if (index <= attackEnd) coversAttack[index] = true
                    if (stalledRelease && index > releaseStart) coversRelease[index] = true
                }
            }
        }

        // Attack and stalled-release frames keep the planned value; elsewhere never go below the baseline.
        val finalCh = FloatArray(need.size) { index ->
            val value = ch[index]
            // Frames marked by any rendered event keep the max-combined value even where it is
            // below the baseline.
            when {
                !value.isFinite() -> normal[index]
                coversAttack[index] -> ch[index]
                coversRelease[index] -> ch[index]
                else -> maxOf(normal[index], ch[index])
            }
        }
        return Result(finalCh, normal, events)
    }

    /**
     * For each frame, this sorts a window of up to 2·radius+1 values, clipped at the array ends,
     * and interpolates between the two nearest ranks. For example, a window of 10 at quantile 0.3
     * gives raw 2.7, so the result is 0.3·w[2] + 0.7·w[3]. Sorting every window costs O(n·r log
     * r).
     */
    private fun rollingQuantile(values: FloatArray, radius: Int, quantile: Float): FloatArray =
        FloatArray(values.size) { index ->
            val window = values.copyOfRange(
                (index - radius).coerceAtLeast(0),
                (index + radius + 1).coerceAtMost(values.size),
            )
            window.sort()
            val raw = (window.size - 1) * quantile
            val lower = floor(raw).toInt()
            val upper = ceil(raw).toInt()
            val blend = raw - lower
            window[lower] * (1f - blend) + window[upper] * blend
        }

    private fun gaussianSmooth(values: FloatArray, sigma: Float): FloatArray {
        // A sigma of zero or less returns an unsmoothed copy.
        if (values.isEmpty() || sigma <= 0f) return values.copyOf()
        // The kernel reaches three sigma to each side, and at least one frame. A sigma of 2.25
        // (0.075 s at 30 fps) gives radius 7 and 15 weights.
        val radius = max(1, ceil(sigma * 3f).toInt())
        val weights = DoubleArray(radius * 2 + 1) { offset ->
            val x = offset - radius
            exp(-0.5 * x * x / (sigma.toDouble() * sigma))
        }
        return FloatArray(values.size) { index ->
            var weighted = 0.0
            var total = 0.0
            for (offset in -radius..radius) {
                val weight = weights[offset + radius]
                // Indices past either end are clamped, so edge samples repeat, and dividing by the
                // summed weights normalizes the kernel.
                weighted += values[(index + offset).coerceIn(0, values.lastIndex)] * weight
                total += weight
            }
            (weighted / total).toFloat()
        }
    }

    /**
     * Fills false runs of at most maxGap frames in place, but only when both neighbours are true,
     * so leading and trailing false runs stay false.
     */
    private fun closeShortGaps(mask: BooleanArray, maxGap: Int) {
        var index = 0
        while (index < mask.size) {
            if (mask[index]) {
                index++
                continue
            }
            val start = index
            while (index < mask.size && !mask[index]) index++
            if (start > 0 && index < mask.size && index - start <= maxGap) {
                for (gap in start until index) mask[gap] = true
            }
        }
    }

    /**
     * Returns inclusive (start, end) pairs for true runs of at least minLength frames, in
     * ascending order.
     */
    private fun trueSegments(mask: BooleanArray, minLength: Int): List<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        var index = 0
        while (index < mask.size) {
            if (!mask[index]) {
                index++
                continue
            }
            val start = index
            while (index < mask.size && mask[index]) index++
            if (index - start >= minLength) result += start to index - 1
        }
        return result
    }

    /**
     * The strict comparison keeps the earliest of tied maxima; an empty or reversed range returns
     * start.
     */
    private fun maxIndex(values: FloatArray, start: Int, endInclusive: Int): Int {
        var best = start
        for (index in start + 1..endInclusive) {
            if (values[index] > values[best]) best = index
        }
        return best
    }

    /**
     * Returns the earliest index whose value is within epsilon of the range maximum.
     */
    private fun firstNearMaxIndex(
        values: FloatArray,
        start: Int,
        endInclusive: Int,
        epsilon: Float,
    ): Int {
        val threshold = values[maxIndex(values, start, endInclusive)] - epsilon
        for (index in start..endInclusive) {
            if (values[index] >= threshold) return index
        }
        return endInclusive
    }

    /**
     * The strict comparison keeps the earliest of tied minima.
     */
    private fun minIndex(values: FloatArray, start: Int, endInclusive: Int): Int {
        var best = start
        for (index in start + 1..endInclusive) {
            if (values[index] < values[best]) best = index
        }
        return best
    }

    /** True when a linear release toward the baseline would visibly stand still for too many frames. */
    private fun releaseWouldStall(
        normal: FloatArray,
        peak: Float,
        releaseStart: Int,
        releaseEnd: Int,
        fps: Int,
    ): Boolean {
        if (releaseEnd <= releaseStart) return false
        // Rebuilds the same blended curve that the non-stalled branch of plan draws, from
        // releaseStart to releaseEnd inclusive.
        val release = FloatArray(releaseEnd - releaseStart + 1) { offset ->
            val progress = offset.toFloat() / (releaseEnd - releaseStart)
            normal[releaseStart + offset] + (peak - normal[releaseStart + offset]) * (1f - progress)
        }
        val visibleRange = (release.maxOrNull() ?: peak) - (release.minOrNull() ?: peak)
        // A curve that moves less than 0.001 overall never counts as stalled.
        if (visibleRange < VISIBLE_RELEASE_MOVEMENT) return false

        // For example, at 30 fps the limit is 3 consecutive steps of at most 1e-7, that is, four
        // frames with effectively equal values.
        val stallFrames = (fps * MAX_RELEASE_STALL_SECONDS).roundToInt().coerceAtLeast(2)
        var consecutive = 0
        for (index in 1 until release.size) {
            consecutive = if (abs(release[index] - release[index - 1]) <= RELEASE_MOTION_EPSILON) {
                consecutive + 1
            } else {
                0
            }
            if (consecutive >= stallFrames) return true
        }
        return consecutive >= stallFrames
    }

    /**
     * Maps progress in 0..1 to 3x² − 2x³, which has zero slope at both ends; 0.25 gives 0.15625
     * and 0.5 gives 0.5.
     */
    private fun smoothstep(value: Float): Float {
        val x = value.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }
}
