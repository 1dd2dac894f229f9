package com.jaldanor.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Sizes one shared sticker side for every covered frame and pulls each frame's sticker back
 * toward its raw tracked position far enough that the face ovals stay inside it.
 *
 *  - the side is the smaller of a face-based size (mean fenced face size times
 *    [faceWidthFactor]) and the largest stored legacy frame size;
 *  - each frame's offset from its raw position is scaled down by the largest factor that keeps
 *    every face oval of that frame within the opaque radius, or, when none does, by the factor
 *    that overflows least.
 */
object SubjectCoverGeometry {
    // 64-gon whose vertices sit at 1/cos(π/64) so that its edges enclose the unit circle.
    private val boundary: Array<DoubleArray> = Array(64) { i ->
        val angle = i * 2.0 * PI / 64
        doubleArrayOf(cos(angle) / cos(PI / 64), sin(angle) / cos(PI / 64))
    }

    data class Input(
        /** Position samples [tMs, x, y], sorted by time. */
        val positions: List<FloatArray>,
        /** Face samples [tMs, cx, cy, rx, ry], sorted by time. */
        val faces: List<FloatArray>,
    )

    data class Result(
        /** Copy of the legacy frames [x, y, width, height], moved and resized to the shared side. */
        val subject: Array<FloatArray?>,
        /** The shared side, as a fraction of the output width. */
        val sideU: Float,
        /** Frames whose position was pulled back toward the raw position. */
        val changedFrames: Int,
        /** Covered frames without a face size sample, which use the median face size. */
        val envelopeFallbackFrames: Int,
        /** Largest rendered face width, as a fraction of the output width. */
        val maxFaceWidthU: Float,
        /** Largest rendered face diagonal, as a fraction of the output width. */
        val maxFaceDiagonalU: Float,
        /** Largest diameter needed to hold a face around its frame's raw position. */
        val maxRequiredEnvelopeU: Float,
        /** Covered frames without a face sample at exactly their own time. */
        val estimatedEnvelopeFrames: Int,
        /** Face samples that fall on frames without a cover. */
        val unrenderedFaceObservations: Int,
        /** Face samples left out of the size fit by the upper fence. */
        val excludedSizeObservations: Int = 0,
        /** Rendered face samples whose oval the moved cover still does not contain. */
        val uncontainedFaceObservations: Int = 0,
        /** Frames whose own estimated oval the moved cover does not contain. */
        val uncontainedEstimatedFrames: Int = 0,
        /** Side derived from the mean fenced face size. */
        val meanSideU: Float = 0F,
        /** Side derived from the largest legacy frame size. */
        val baselineMaxSideU: Float = 0F,
        /** Whether [meanSideU] exceeded [baselineMaxSideU]. */
        val sizeCapped: Boolean = false,
    )

    /**
     * Radius of the largest centred circle holding only (nearly) opaque pixels, less one pixel
     * diagonal, as a fraction of the image width.
     */
    fun opaqueRadiusFraction(argb: IntArray, width: Int, height: Int): Float {
        require(width > 0 && height > 0 && argb.size == width * height)
        /**
         * A fully opaque image keeps the circle inscribed in its shorter side.
         */
        var radius = minOf(width, height) / 2.0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Alpha below 254 counts as transparent; ushr keeps the alpha unsigned.
                if (argb[y * width + x] ushr 24 < 254) {
                    // Distances are measured from pixel centres.
                    radius = minOf(radius, hypot(x + 0.5 - width / 2.0, y + 0.5 - height / 2.0))
                }
            }
        }
        /**
         * For a fully opaque 100×100 image this gives (50 − 1.414) / 100 ≈ 0.486.
         */
        return (maxOf(0.0, radius - sqrt(2.0)) / width).toFloat()
    }

    /**
     * @param faceWidthFactor scales the mean face size into the sticker side.
     * @param stickerMargin divisor between the side and the stored frame width and height;
     *   at least 1.
     * @param opaqueFraction the opaque radius of the sticker art as a fraction of its side.
     */
    fun apply(
        input: Input,
        legacy: Array<FloatArray?>,
        cw: FloatArray,
        ch: FloatArray,
        fps: Int,
        outW: Int,
        outH: Int,
        fallbackRadii: FloatArray,
        faceWidthFactor: Float,
        stickerMargin: Float,
        maxGapMs: Float,
        endpointMs: Float,
        planLerp: Boolean = true,
        opaqueFraction: Float = 0.5f / stickerMargin,
    ): Result {
        require(fps > 0 && outW > 0 && outH > 0)
        require(cw.size == legacy.size && ch.size == legacy.size)
        require(faceWidthFactor > 0f && stickerMargin >= 1f && maxGapMs >= 0f && endpointMs >= 0f)
        // The opaque radius cannot exceed half the side.
        require(fallbackRadii.size >= 2 && opaqueFraction.isFinite() && opaqueFraction > 0f &&
                opaqueFraction <= 0.5f)
        validateSamples(input.positions, width = 3)
        validateSamples(input.faces, width = 5)
        input.faces.forEach { require(it[3] > 0f && it[4] > 0f) }
        // Results are written into copies, so legacy stays unchanged.
        val subject: Array<FloatArray?> = Array(legacy.size) { legacy[it]?.copyOf() }
        val shiftedIndices = legacy.indices.filter { legacy[it] != null }
        // With no covered frame, every face sample is unrendered and the crop sizes are not
        // checked.
        if (shiftedIndices.isEmpty()) return Result(subject, 0f, 0, 0, 0f, 0f, 0f, 0, input.faces.size)
        for (frameIndex in legacy.indices) {
            require(cw[frameIndex].isFinite() && ch[frameIndex].isFinite() &&
                    cw[frameIndex] > 0f && ch[frameIndex] > 0f)
            legacy[frameIndex]?.let {
                require(it.size >= 4 && it.all(Float::isFinite))
                require(it[2] > 0f && it[3] > 0f)
            }
        }

        val baselineMaxSideU = shiftedIndices.maxOf { index ->
            val frame = legacy[index]!!
            // This is the inverse of the width and height written at the end: stored size times
            // 2·stickerMargin, in output-width units. For example, width 0.1 of a crop width of 1
            // with margin 1 gives 0.2.
            maxOf(frame[2] / cw[index], frame[3] / ch[index] * outH / outW) * (2f * stickerMargin)
        }
        val widthUnits = input.faces.map { it[3].toDouble() }
        val widthFence = upperFence(widthUnits)
        val heightUnits = input.faces.map { it[4].toDouble() }
        val heightFence = upperFence(heightUnits)
        val containedFaces = input.faces.filter { it[3] <= widthFence && it[4] <= heightFence }
        val widthSumU = containedFaces.sumOf { face ->
            val crop = cropAt(face[0], cw, ch, fps, planLerp)
            // face[3] is a semi-axis, so doubling it gives the diameter, scaled by the crop into
            // output pixels.
            face[3] * 2.0 * outW / crop[1]
        }
        val heightSumU = containedFaces.sumOf { face ->
            val crop = cropAt(face[0], cw, ch, fps, planLerp)
            // The height is summed in output pixels and divided by outW below, so it is also a
            // fraction of the output width.
            face[4] * 2.0 * outH / crop[2]
        }
        val meanSideU = if (containedFaces.isEmpty()) baselineMaxSideU
        else (faceWidthFactor * maxOf(widthSumU, heightSumU) / containedFaces.size / outW).toFloat()
        val sideU = minOf(meanSideU, baselineMaxSideU)
        require(sideU > 0f && sideU.isFinite())
        val outWidth = outW.toDouble()
        // Opaque radius of the sticker in output pixels, with a small safety margin.
        val radius = maxOf(0.0, sideU * outWidth * opaqueFraction - 0.001)

        val positions = arrayOfNulls<FloatArray>(legacy.size)
        val faces = arrayOfNulls<Ellipse>(legacy.size)
        // Every rendered face sample, grouped by the frame it falls on.
        val nativeFaces = Array(legacy.size) { mutableListOf<Ellipse>() }
        val widthsSorted = containedFaces.map { it[3].toDouble() }.sorted()
        // For an even count this takes the upper of the two middle values.
        val medianWidth = if (widthsSorted.isEmpty()) 0.0
        else widthsSorted[widthsSorted.size / 2]
        val heightsSorted = containedFaces.map { it[4].toDouble() }.sorted()
        val medianHeight = if (heightsSorted.isEmpty()) 0.0
        else heightsSorted[heightsSorted.size / 2]
        var envelopeFallbackFrames = 0
        var estimatedEnvelopeFrames = 0
        for (index in legacy.indices) {
            if (legacy[index] == null) continue
            // For example, frame 3 at 30 fps is at 100 ms.
            val t = index * 1000f / fps
            // Every covered frame must have a raw position; otherwise the whole call fails.
            val position = sampleAt(input.positions, t, maxGapMs, endpointMs)
                ?: throw IllegalArgumentException(
                    "Valid cover frame $index has no raw position under the existing time window",
                )
            positions[index] = position
            // Without any face samples the frame gets no estimated oval.
            if (input.faces.isEmpty()) {
                envelopeFallbackFrames++
                estimatedEnvelopeFrames++
                continue
            }
            // A sample at exactly this frame's time gives the centre; otherwise the raw position
            // stands in for it, and the size comes from a nearby sample or the median.
            val own = input.faces.lastOrNull { it[0] == t }
            val sizeSample = own ?: sampleAt(input.faces, t, maxGapMs, endpointMs)
            if (own == null) estimatedEnvelopeFrames++
            if (sizeSample == null) envelopeFallbackFrames++
            val cx = (own?.get(1) ?: position[1]).toDouble()
            val cy = (own?.get(2) ?: position[2]).toDouble()
            val rx = sizeSample?.get(3)?.toDouble() ?: medianWidth
            val ry = sizeSample?.get(4)?.toDouble() ?: medianHeight
            faces[index] = Ellipse(cx, cy, rx, ry, outWidth / cw[index], outH.toDouble() / ch[index])
        }

        var maxFaceWidthU = 0.0
        var maxFaceDiagonalU = 0.0
        var maxRequiredEnvelopeU = 0.0
        var unrenderedFaceObservations = 0
        for (face in input.faces) {
            val crop = cropAt(face[0], cw, ch, fps, planLerp)
            // crop[0] is clamped to a valid frame index, so the lookup cannot go out of range.
            val frameIndex = crop[0].toInt()
            // An observation on a frame without a cover has nothing to be contained by.
            if (legacy[frameIndex] == null) {
                unrenderedFaceObservations++
                continue
            }
            val cwu = outWidth / crop[1]
            val chu = outH / crop[2]
            val own = Ellipse(face[1].toDouble(), face[2].toDouble(), face[3].toDouble(),
                face[4].toDouble(), cwu, chu)
            nativeFaces[frameIndex].add(own)
            maxFaceWidthU = maxOf(maxFaceWidthU, own.rx * 2.0 * own.sx)
            maxFaceDiagonalU = maxOf(maxFaceDiagonalU, hypot(own.rx * own.sx, own.ry * own.sy) * 2.0)
            val position = positions[frameIndex]!!
            // The envelope is twice the oval's half-diagonal plus its centre's distance from the
            // raw position.
            maxRequiredEnvelopeU =
                maxOf(maxRequiredEnvelopeU, 2.0 * (hypot(own.rx * own.sx, own.ry * own.sy) +
                    hypot((own.x - position[1]) * own.sx, (own.y - position[2]) * own.sy)))
        }

        var changedFrames = 0
        var uncontainedEstimatedFrames = 0
        for (index in subject.indices) {
            val current = subject[index] ?: continue
            val position = positions[index]!!
            val dx = (current[0] - position[1]).toDouble()
            val dy = (current[1] - position[2]).toDouble()
            // Observed ovals take precedence over the estimate; with neither, the list is empty,
            // safeScale returns 1 and the frame is left unchanged.
            val candidates = if (nativeFaces[index].isNotEmpty()) nativeFaces[index]
            else listOfNotNull(faces[index])
            // s = 0 is the raw position and s = 1 the legacy position; when no s contains every
            // oval, the one overflowing least is used.
            val scale = safeScale(candidates, position[1].toDouble(), position[2].toDouble(), dx, dy, radius)
                ?: leastOverflowScale(candidates, position[1].toDouble(), position[2].toDouble(), dx, dy)
            // Only a shrinking scale writes the position, so frames left at s = 1 are not counted
            // as changed.
            if (scale < 1.0) {
                current[0] = (position[1] + dx * scale).toFloat()
                current[1] = (position[2] + scale * dy).toFloat()
                changedFrames++
            }
            val estimated = faces[index]
            if (estimated != null &&
                farthest(estimated, current[0].toDouble(), current[1].toDouble()) > radius + 0.001
            ) {
                uncontainedEstimatedFrames++
            }
            // Width and height share the side, stretched by the crop and the output aspect.
            current[2] = cw[index] * sideU / (2 * stickerMargin)
            current[3] = sideU * (outW.toFloat() / outH) * ch[index] / (2 * stickerMargin)
        }
        val uncontainedFaceObservations = nativeFaces.indices.sumOf { index ->
            val current = subject[index]
            if (current == null) 0
            else nativeFaces[index].count {
                farthest(it, current[0].toDouble(), current[1].toDouble()) > radius + 0.001
            }
        }
        val excludedSizeObservations = input.faces.size - containedFaces.size
        return Result(
            subject, sideU, changedFrames,
            envelopeFallbackFrames, (maxFaceWidthU / outW).toFloat(),
            (maxFaceDiagonalU / outW).toFloat(), (maxRequiredEnvelopeU / outW).toFloat(),
            estimatedEnvelopeFrames, unrenderedFaceObservations,
            excludedSizeObservations, uncontainedFaceObservations, uncontainedEstimatedFrames,
            meanSideU, baselineMaxSideU,
            meanSideU > baselineMaxSideU,
        )
    }

    // A face oval: centre and semi-axes in source pixels, with the scales into output pixels.
    private data class Ellipse(
        val x: Double,
        val y: Double,
        val rx: Double,
        val ry: Double,
        val sx: Double,
        val sy: Double,
    )

    // Largest s in [0, 1] for which the point (x + s·dx, y + s·dy) stays within radius of every
    // boundary point of every ellipse, or null when no such s exists. Each boundary point gives
    // a quadratic in s whose root interval is intersected with the others.
    private fun safeScale(
        ellipses: List<Ellipse>, x: Double, y: Double,
        dx: Double, dy: Double, radius: Double,
    ): Double? {
        var lo = 0.0
        var hi = 1.0
        for (ellipse in ellipses) for (boundarySample in boundary) {
            // |p + s q| <= radius, in output pixels.
            val px = (x - ellipse.x - boundarySample[0] * ellipse.rx) * ellipse.sx
            val py = (y - ellipse.y - boundarySample[1] * ellipse.ry) * ellipse.sy
            val qx = dx * ellipse.sx
            val qy = dy * ellipse.sy
            val a = qx * qx + qy * qy
            val b = 2.0 * (px * qx + py * qy)
            val c = px * px + py * py - radius * radius
            // With no offset the constraint does not depend on s, so it holds for every s or for
            // none.
            if (a < 1e-20) {
                if (c > 1e-6) return null
                continue
            }
            val disc = b * b - 4.0 * a * c
            // A negative discriminant means this boundary point is never within radius for any s.
            if (disc < 0.0) return null
            val sq = sqrt(disc)
            // The roots bound the interval of s where this point fits; intersecting over all
            // points and ovals gives the feasible range.
            lo = maxOf(lo, (-b - sq) / (2.0 * a))
            hi = minOf(hi, (-b + sq) / (2.0 * a))
            if (lo > hi) return null
        }
        return hi.coerceIn(0.0, 1.0)
    }

    // Ternary search for the s in [0, 1] with the smallest farthest boundary distance.
    private fun leastOverflowScale(
        ellipses: List<Ellipse>, x: Double, y: Double, dx: Double, dy: Double,
    ): Double {
        fun worst(s: Double): Double {
            val px = dx * s + x
            val py = dy * s + y
            return ellipses.maxOf { ellipse -> farthest(ellipse, px, py) }
        }
        if (ellipses.isEmpty()) return 1.0
        var lo = 0.0
        var hi = 1.0
        // 48 rounds shrink the interval by (2/3)^48, about 3.5e-9 of its width.
        repeat(48) {
            val a = (2.0 * lo + hi) / 3.0
            val b = (lo + 2.0 * hi) / 3.0
            // The largest distance from a point moving along a line to fixed points is convex in
            // s, so worst is unimodal and ternary search finds its minimum.
            if (worst(a) <= worst(b)) hi = b else lo = a
        }
        // The end points are candidates too; only a clear improvement over s = 1 counts.
        val candidate = listOf(0.0, (lo + hi) / 2.0, 1.0).minByOrNull(::worst)!!
        // s = 1 is kept unless another candidate beats it by more than 0.001 output pixels.
        return if (worst(candidate) < worst(1.0) - 1e-3) candidate else 1.0
    }

    // Largest output-pixel distance from (x, y) to the ellipse's boundary polygon.
    private fun farthest(e: Ellipse, x: Double, y: Double): Double = boundary.maxOf { boundarySample ->
        hypot((x - e.x - boundarySample[0] * e.rx) * e.sx, (y - e.y - boundarySample[1] * e.ry) * e.sy)
    }

    /** Upper Tukey fence (Q3 + 3·IQR); infinite when there are no values. */
    private fun upperFence(values: List<Double>): Double {
        if (values.isEmpty()) return Double.POSITIVE_INFINITY
        val sorted = values.sorted()
        fun quantile(fraction: Double): Double {
            // For example, with five values the 0.75 quantile falls exactly on sorted[3].
            val position = (sorted.size - 1) * fraction
            val floor = position.toInt()
            val ceiling = minOf(floor + 1, sorted.lastIndex)
            return sorted[floor] + (sorted[ceiling] - sorted[floor]) * (position - floor)
        }
        val lower = quantile(0.25)
        val upper = quantile(0.75)
        return upper + 3.0 * (upper - lower)
    }

    // Frame index and crop width/height at tMs, interpolated between frames when planLerp is set.
    private fun cropAt(
        tMs: Float, cw: FloatArray, ch: FloatArray, fps: Int, planLerp: Boolean,
    ): DoubleArray {
        // Times outside the clip map to the first or last frame.
        val position = (tMs / 1000.0 * fps).coerceIn(0.0, (cw.size - 1).toDouble())
        // With planLerp the crop blends toward the next frame; otherwise the nearest frame is used
        // unblended.
        val frame = (if (planLerp) position.toInt() else position.roundToInt())
            .coerceIn(0, cw.lastIndex)
        val next = minOf(frame + 1, cw.lastIndex)
        val blend = if (planLerp) (position - frame).toFloat() else 0f
        return doubleArrayOf(frame.toDouble(), (cw[frame] + (cw[next] - cw[frame]) * blend).toDouble(),
            (ch[frame] + (ch[next] - ch[frame]) * blend).toDouble())
    }

    private fun validateSamples(samples: List<FloatArray>, width: Int) {
        samples.forEach {
            require(it.size >= width && it.all(Float::isFinite))
        }
        // Equal times are allowed; only a decrease fails.
        samples.zipWithNext().forEach { (previous, next) -> require(previous[0] <= next[0]) }
    }

    // Interpolates between the samples around tMs when they are close enough, otherwise
    // returns the nearer one if it lies within endpointMs.
    private fun sampleAt(
        samples: List<FloatArray>, tMs: Float, maxGapMs: Float, endpointMs: Float,
    ): FloatArray? {
        if (samples.isEmpty()) return null
        // When every sample lies after tMs, the index is −1, so previous is null and next is the
        // first sample.
        val previousIndex = samples.indexOfLast { it[0] <= tMs }
        val previous = samples.getOrNull(previousIndex)
        val next = samples.getOrNull(previousIndex + 1)
        if (previous != null && next != null && next[0] - previous[0] <= maxGapMs) {
            // previous is the last sample at or before tMs, so next is strictly later; gaps under
            // 1 ms count as 1 ms.
            val blend = (tMs - previous[0]) /
                (next[0] - previous[0]).coerceAtLeast(1f)
            return FloatArray(previous.size) {
                // The time slot is set to tMs itself, not interpolated.
                if (it == 0) tMs else previous[it] + (next[it] - previous[it]) * blend
            }
        }
        // Without a usable pair, the nearer sample is returned only within endpointMs; otherwise
        // null.
        return listOfNotNull(previous, next)
            .minByOrNull { abs(it[0] - tMs) }
            ?.takeIf { abs(it[0] - tMs) <= endpointMs }
    }
}
