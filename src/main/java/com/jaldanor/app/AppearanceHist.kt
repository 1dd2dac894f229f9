package com.jaldanor.app

import kotlin.math.sqrt

/**
 * 48x96 샘플 그리드 외형 히스토그램.
 *   - 위 절반(상체): 24 hue bins × 24 sat bins = 576 dims + 24 val bins = 600 dims
 *   - 아래 절반(하체): 24 hue bins × 24 sat bins = 576 dims + 24 val bins = 600 dims
 *   - 총 1200 dims, 각 블록 L2 normalize
 */
object AppearanceHist {

    // Drop this fraction of the box width on each side horizontally.
    private const val SHRINK_X = 0.18f
    // Drop top 8% and bottom 10% of the box height.
    private const val TRIM_TOP = 0.08f
    private const val TRIM_BOT = 0.10f
    private const val GW = 48
    private const val GH = 96
    private const val HB = 24                     // hue bins
    private const val SB = 24                     // sat bins
    private const val VB = 24                     // val bins
    private const val HS = HB * SB                // 576; hue × sat grid
    private const val PART = HS + VB              // 600; descriptor length of one half

    /**
     * Per-part descriptor constants: shoe / head / armL / armR.
     */
    private const val PHB = 12                   // per-part hue bins
    private const val PSB = 8                    // per-part sat bins
    private const val PVB = 8                    // per-part val bins
    private const val PDIM = PHB * PSB + PSB     // 104; per-part descriptor dimension

    /** Part names in descriptor order (index matches the array returned by computeParts). */
    val PART_NAMES = arrayOf("shoe", "head", "armL", "armR")

    /**
     * Normalized [x1, x2, y1, y2] of the box for each part:
     *   shoe — bottom-center strip  (x 0.20-0.80, y 0.92-1.00)
     *   head — top-center strip     (x 0.30-0.70, y 0.00-0.12)
     *   armL — left mid strip       (x 0.00-0.18, y 0.20-0.52)
     *   armR — right mid strip      (x 0.82-1.00, y 0.20-0.52)
     */
    private val PART_REGIONS: Array<FloatArray> = arrayOf(
        floatArrayOf(0.20f, 0.80f, 0.92f, 1.00f),  // shoe
        floatArrayOf(0.30f, 0.70f, 0.00f, 0.12f),  // head
        floatArrayOf(0.00f, 0.18f, 0.20f, 0.52f),  // armL
        floatArrayOf(0.82f, 1.00f, 0.20f, 0.52f)   // armR
    )

    /**
     * Build [PART × 2] descriptor from the box.
     * Returns FloatArray(PART*2) or null if box too small.
     * Indices 0..PART-1 = upper half (hue×sat + val).
     * Indices PART..PART*2-1 = lower half (hue×sat + val).
     */
    fun compute(pixels: IntArray, w: Int, h: Int, box: Box): FloatArray? {
        val x1pix = (box.x1 * w).toInt().coerceIn(0, w - 1)
        val y1pix = (box.y1 * h).toInt().coerceIn(0, h - 1)
        // Forcing x2 past x1pix keeps boxW ≥ 1 even for inverted boxes; the < 2 check then rejects
        // them.
        val x2pix = (box.x2 * w).toInt().coerceIn(x1pix + 1, w)
        val y2pix = (box.y2 * h).toInt().coerceIn(y1pix + 1, h)
        val boxW = x2pix - x1pix
        val boxH = y2pix - y1pix
        if (boxW < 2 || boxH < 2) return null

        // Drop outer horizontal fraction on both sides.
        val cx1 = (x1pix + boxW * SHRINK_X).toInt().coerceIn(0, w - 1)
        // cx1 ≤ w-1, so cx1+1 ≤ w and the coerce is valid; cxW is at least 1.
        val cx2 = (x2pix - boxW * SHRINK_X).toInt().coerceIn(cx1 + 1, w)
        val cxW = cx2 - cx1

        // Upper half: top 8% → mid; Lower half: mid → bottom 10%.
        // mid references the full box so it stays stable regardless of trim %.
        val midY = y1pix + boxH / 2
        val upperTop = (y1pix + boxH * TRIM_TOP).toInt().coerceIn(0, h - 1)
        val upperH = (midY - upperTop).coerceAtLeast(1)
        // midY < y2pix ≤ h because boxH ≥ 2, so midY+1 never exceeds h and the coerce range is
        // never empty.
        val lowerBot = (y2pix - boxH * TRIM_BOT).toInt().coerceIn(midY + 1, h)
        val lowerH = (lowerBot - midY).coerceAtLeast(1)

        val upH = FloatArray(HS)
        val dnH = FloatArray(HS)
        val upV = FloatArray(VB)
        val dnV = FloatArray(VB)

        for (gy in 0 until GH) {
            val up = gy < GH / 2
            // Each half spreads 48 rows over its span using Long math: upperH = 96 samples rows
            // upperTop, +2, … +94. Row midY belongs to the lower half only.
            val py = if (up) {
                (upperTop + (upperH.toLong() * gy / (GH / 2))).toInt().coerceIn(0, h - 1)
            } else {
                (midY + (lowerH.toLong() * (gy - GH / 2) / (GH / 2))).toInt().coerceIn(0, h - 1)
            }
            val rowOff = py * w
            for (gx in 0 until GW) {
                // Columns step cxW/48 across the shrunk box, e.g. cxW = 120 samples offsets 0, 2,
                // 5, … 117.
                val px = (cx1 + (cxW.toLong() * gx / GW)).toInt().coerceIn(0, w - 1)
                val p = pixels[rowOff + px]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                val hsv = rgbToHSV(r, g, b)
                // Hue 0..179 maps to 24 bins of 7.5 each (179*24/180 = 23); sat and val 0..255 map
                // to bins of about 10.7, with 255 landing in bin 23.
                val hb = (hsv.first * HB / 180).coerceIn(0, HB - 1)
                val sb = (hsv.second * SB / 256).coerceIn(0, SB - 1)
                val vb = (hsv.third * VB / 256).coerceIn(0, VB - 1)
                if (up) {
                    upH[hb * SB + sb] += 1f
                    upV[vb] += 1f
                } else {
                    dnH[hb * SB + sb] += 1f
                    dnV[vb] += 1f
                }
            }
        }

        // Each block is normalized on its own, so the hue×sat and val parts have equal weight;
        // each half holds 48×48 = 2304 samples.
        normalizeL2(upH); normalizeL2(dnH)
        normalizeL2(upV); normalizeL2(dnV)

        val out = FloatArray(PART * 2)  // 1200
        // Layout: upH(576) | upV(24) | dnH(576) | dnV(24)
        upH.copyInto(out, 0)
        upV.copyInto(out, HS)
        dnH.copyInto(out, PART)
        dnV.copyInto(out, PART + HS)
        return out
    }

    /**
     * Convert RGB to HSV. Returns (hue, sat, val) where:
     *   hue  ∈ [0, 179]   — OpenCV convention (degrees / 2)
     *   sat  ∈ [0, 255]
     *   val  ∈ [0, 255]
     */
    private fun rgbToHSV(r: Int, g: Int, b: Int): Triple<Int, Int, Int> {
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val delta = mx - mn
        val v = mx
        val s = if (mx == 0) 0 else (255 * delta / mx)
        // Grays have no hue and report 0, so they share hue bin 0 with reds.
        if (delta == 0) return Triple(0, s, v)

        // On ties for the max, r wins over g and g over b, because when takes the first matching
        // branch.
        val h: Float = when (mx) {
            // The quotient lies in [-1, 1], so % 6 leaves it unchanged and can be negative; the
            // wrap below handles that.
            r -> ((g - b).toFloat() / delta) % 6f
            g -> (b - r).toFloat() / delta + 2f
            else -> (r - g).toFloat() / delta + 4f
        }
        val deg = h * 60f
        // Example: r=255, g=0, b=128 gives h ≈ -0.502, deg ≈ -30.1, wrapped to 329.9 and halved to
        // 164.
        val hue180 = if (deg < 0f) (deg + 360f) / 2f else deg / 2f
        return Triple(hue180.toInt().coerceIn(0, 179), s, v)
    }

    private fun normalizeL2(a: FloatArray) {
        var sum = 0.0
        for (v in a) sum += v.toDouble() * v
        val norm = sqrt(sum).toFloat()
        // An all-zero histogram stays zero instead of being divided by zero.
        if (norm > 1e-6f) for (i in a.indices) a[i] /= norm
    }

    /**
     * Per-part descriptors for shoe / head / armL / armR.
     *
     * Each part uses the same approach as compute() — hue+sat grid + val histogram — but
     * over a compact fixed region of the box rather than the full box.
     *
     * Returns Array(4) where each element is FloatArray(PDIM) or null if the box is too
     * small (<6px wide or <12px tall) or the part region is under 2px.  PDIM = PHB*PSB + PVB = 104.
     *
     * Array order matches PART_NAMES: [shoe, head, armL, armR].
     */
    fun computeParts(pixels: IntArray, w: Int, h: Int, box: Box): Array<FloatArray?> {
        val x1pix = (box.x1 * w).toInt().coerceIn(0, w - 1)
        val y1pix = (box.y1 * h).toInt().coerceIn(0, h - 1)
        val x2pix = (box.x2 * w).toInt().coerceIn(x1pix + 1, w)
        val y2pix = (box.y2 * h).toInt().coerceIn(y1pix + 1, h)
        val boxW = x2pix - x1pix
        val boxH = y2pix - y1pix
        return Array(PART_REGIONS.size) { pi ->
            if (boxW < 6 || boxH < 12) return@Array null
            val r = PART_REGIONS[pi]
            // Regions are fractions of the untrimmed box; the arm strips cover the same 18% side
            // margins that compute() drops with SHRINK_X.
            val cx1 = (x1pix + boxW * r[0]).toInt().coerceIn(0, w - 1)
            val cx2 = (x1pix + boxW * r[1]).toInt().coerceIn(cx1 + 1, w)
            val cy1 = (y1pix + boxH * r[2]).toInt().coerceIn(0, h - 1)
            val cy2 = (y1pix + boxH * r[3]).toInt().coerceIn(cy1 + 1, h)
            val cw = cx2 - cx1; val ch = cy2 - cy1
            if (cw < 2 || ch < 2) return@Array null
            // 16×12 = 192 samples per part.
            val GW2 = 16; val GH2 = 12   // small compact grid per part
            val hgrid = FloatArray(PHB * PSB)
            // Sized by PSB but indexed by vb < PVB, so PVB and PSB must stay equal; PDIM counts
            // the val block as PSB on the same assumption.
            val vgrid = FloatArray(PSB)   // val histogram
            for (gy in 0 until GH2) {
                // No clamp needed because gy < GH2 keeps the offset below ch, so py < cy2 ≤ h; px
                // < cx2 ≤ w for the same reason.
                val py = (cy1 + ch.toLong() * gy / GH2).toInt()
                val rowOff = py * w
                for (gx in 0 until GW2) {
                    val px = (cx1 + cw.toLong() * gx / GW2).toInt()
                    val p = pixels[rowOff + px]
                    val rc = (p shr 16) and 0xFF
                    val gc = (p shr 8) and 0xFF
                    val bc = p and 0xFF
                    val hsv = rgbToHSV(rc, gc, bc)
                    val hb = (hsv.first * PHB / 180).coerceIn(0, PHB - 1)
                    val sb = (hsv.second * PSB / 256).coerceIn(0, PSB - 1)
                    val vb = (hsv.third * PVB / 256).coerceIn(0, PVB - 1)
                    hgrid[hb * PSB + sb] += 1f
                    vgrid[vb] += 1f
                }
            }
            normalizeL2(hgrid)
            normalizeL2(vgrid)
            // Concatenate: hue+sat (PHB*PSB) | val (PVB=PSB)  → total PDIM
            val out = FloatArray(PDIM)
            hgrid.copyInto(out, 0)
            vgrid.copyInto(out, PHB * PSB)
            out
        }
    }

    /**
     * Pearson correlation of two equal-length vectors.
     * Result ∈ [-1, +1]: +1 perfect match, 0 unrelated, negative inverse.
     * Returns 0 when either vector has near-zero variance.
     */
    fun correl(a: FloatArray, b: FloatArray): Float {
        // b must be at least as long as a. Empty input returns 0 because both variances stay 0.
        val n = a.size
        var meanA = 0.0; var meanB = 0.0
        for (i in 0 until n) { meanA += a[i]; meanB += b[i] }
        meanA /= n; meanB /= n
        var num = 0.0; var varA = 0.0; var varB = 0.0
        for (i in 0 until n) {
            val da = a[i] - meanA; val db = b[i] - meanB
            num += da * db; varA += da * da; varB += db * db
        }
        val denom = sqrt(varA * varB)
        return if (denom < 1e-9) 0f else (num / denom).toFloat()
    }

    /** Range-based Pearson for a sub-segment [from, to) of two same-length vectors. */
    private fun correlRange(a: FloatArray, b: FloatArray, from: Int, to: Int): Float {
        // Needs 0 ≤ from ≤ to ≤ both sizes; an empty range returns 0 as in correl.
        val n = to - from
        var meanA = 0.0; var meanB = 0.0
        for (i in from until to) { meanA += a[i]; meanB += b[i] }
        meanA /= n; meanB /= n
        var num = 0.0; var varA = 0.0; var varB = 0.0
        for (i in from until to) {
            val da = a[i] - meanA; val db = b[i] - meanB
            num += da * db; varA += da * da; varB += db * db
        }
        val denom = sqrt(varA * varB)
        return if (denom < 1e-9) 0f else (num / denom).toFloat()
    }

    /**
     * Minimum of the upper-half and lower-half Pearson correlations.
     * Returns a value in approximately [-1, +1]; higher = more similar.
     */
    fun correlMinHalf(a: FloatArray, b: FloatArray): Float {
        // upper = [0,600), lower = [600,1200); each is an independent Pearson.
        val upC = correlRange(a, b, 0, PART)
        val dnC = correlRange(a, b, PART, PART * 2)
        // Taking the minimum means a strong match on one half cannot hide a mismatch on the other;
        // both vectors need at least PART*2 entries.
        return if (upC < dnC) upC else dnC
    }
}
