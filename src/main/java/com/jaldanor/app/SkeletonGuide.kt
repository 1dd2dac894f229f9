/*
 * Builds colour histograms for body regions from pose keypoints and compares them with a reference
 * archive, which scores how closely a candidate's clothing matches the subject. buildArchive and
 * skelSimOf share regionsOf and regionHist, so the reference and the query always use the same
 * region geometry and the same DIM-slot layout. buildArchive must run first, because its Archive
 * is what skelSimOf compares against. judge turns a score and the best competing score into an
 * Entry, and a Guide keyed by frame time hands those entries back through rescueFor. selectTargets
 * ranks the frames worth scoring separately, putting frames in long runs outside strong-follow
 * mode first.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** 骨骼辅锚：按骨骼区域取颜色直方图，与 archive 比对得 skelSim，用于目标身份判断。 */
object SkeletonGuide {

    // ===== 常量 =====
    private const val KP_GATE = 0.35f
    /**
     * Lower bound for the head half-width, in keypoint units, which regionHist truncates straight
     * to pixel indices.
     */
    private const val MIN_HEAD_R = 8f
    private const val HUE_BINS = 16
    private const val SAT_BINS = 16
    private const val VAL_BINS = 16
    /**
     * The first 256 slots hold hue×saturation and the last 16 hold value; archive and query must
     * share these constants so that correl compares matching slots.
     */
    private const val DIM = HUE_BINS * SAT_BINS + VAL_BINS   // 272
    const val STRONG_SIM = 0.55f          // skelSim / evidSim 合格线
    private const val SEP_MARGIN = 0.05f  // 与其他候选最高 skelSim 的最小差
    const val BUDGET_MS = 20_000L
    const val MAX_TARGETS = 120           // 选出的目标帧上限

    /**
     * Regions in this set feed the upper-body average in skelSimOf, and every other region (pants,
     * lower) feeds the lower-body average.
     */
    private val UP_REGIONS = setOf("head", "torso")

    /** Guide 条目：中心 x/底 y/框宽/自身 skelSim/其他候选最高 skelSim/是否过关。 */
    class Entry(val cx: Float, val y2: Float, val w: Float,
                val skelSim: Float, val maxOther: Float, val pass: Boolean)

    /** Guide：tMs → Entry 的查表。 */
    class Guide(private val table: Map<Long, Entry>) {
        // Counts only passing entries, since those are the only ones rescueFor can return a score
        // for.
        val entries: Int get() = table.values.count { it.pass }
        /** tMs 帧的候选 [box] 与过关条目位置相符 → 返其 skelSim，否则 null。
         *  位置闸：[box] 中心偏离条目 cx 超过两者较窄框宽的一半、或底边偏离超过 0.08 → 不相符。 */
        fun rescueFor(tMs: Long, box: Box): Float? {
            val e = table[tMs] ?: return null
            if (!e.pass) return null
            // Taking the narrower width tightens the horizontal gate, e.g. e.w=100 and box width
            // 60 allow at most 30 off e.cx.
            val ww = min(e.w, box.x2 - box.x1)
            if (abs(box.cx - e.cx) > ww * 0.5f || abs(box.y2 - e.y2) > 0.08f) return null
            return e.skelSim
        }
    }

    /** archive：region → 颜色直方图。 */
    class Archive(val hists: Map<String, FloatArray>)

    /** 选目标帧：非 STRONG_FOLLOW、候选有效、几何正常、evidSim 有效且 < STRONG_SIM、有主框的帧。
     *  所在非 STRONG 连续段越长越靠前，同长按帧序，最多 MAX_TARGETS 个。 */
    fun selectTargets(snaps: Array<ContinuousSubjectTrackerV2.FrameTrackSnapshot?>): List<Int> {
        val strongMode = ContinuousSubjectTrackerV2.FollowMode.STRONG_FOLLOW
        fun eligible(i: Int): Boolean {
            val sn = snaps[i] ?: return false
            return !sn.candidateNull && sn.mode != strongMode && !sn.geomBad
                && !sn.evidSim.isNaN() && sn.evidSim < STRONG_SIM
                && sn.primaryBox != null
        }
        // 非 STRONG 帧（含空帧）的连续段：每帧记下所在段的长度
        val off = BooleanArray(snaps.size) { snaps[it]?.mode != strongMode }
        val segLen = IntArray(snaps.size)
        var i = 0
        /**
         * A single run-length pass gives every frame in a run of consecutive off frames that run's
         * length, e.g. off=F,T,T,T,F gives segLen 0,3,3,3,0; null snapshots count as off because
         * their mode is null.
         */
        while (i < snaps.size) {
            if (!off[i]) { i++; continue }
            var j = i
            while (j < snaps.size && off[j]) j++
            for (k in i until j) segLen[k] = j - i
            i = j
        }
        /**
         * Frames are sorted by run length, longest first, then by index, so eligible frames 2 (run
         * 3) and 9 (run 10) come out as 9, 2.
         */
        return snaps.indices.filter { eligible(it) }
            .sortedWith(compareByDescending<Int> { segLen[it] }.thenBy { it })
            .take(MAX_TARGETS)
    }

    // ===== region 构建 =====
    private fun regionsOf(kp: PoseEstimator.Keypoints): Map<String, FloatArray> {
        val out = HashMap<String, FloatArray>(4)
        // Shoulder width is computed without checking scores and only acts as a size and sanity
        // gate for the head box.
        val shW = dist(kp, 5, 6)
        // head：面部 kp 质心为中心，半宽=max(0.45*肩宽, MIN_HEAD_R)，上沿再高出半宽的 1.2 倍
        var cx = 0f; var cy = 0f; var nf = 0
        for (i in 0..4) if (kp.scores[i] >= KP_GATE) { cx += kp.xs[i]; cy += kp.ys[i]; nf++ }
        // Example: shW=10 gives hw=max(4.5, 8)=8, so the head box is cx±8 wide and runs from
        // cy-9.6 to cy+8.
        if (nf >= 2 && shW > 4f) {
            cx /= nf; cy /= nf
            val hw = max(0.45f * shW, MIN_HEAD_R)
            out["head"] = floatArrayOf(cx - hw, cy - hw * 1.2f, cx + hw, cy + hw)
        }
        // bbOf is all-or-nothing, so a region with any keypoint under KP_GATE is dropped rather
        // than built from part of its points.
        bbOf(kp, intArrayOf(5, 6, 11, 12), 0.15f)?.let { out["torso"] = it }
        bbOf(kp, intArrayOf(11, 12, 13, 14), 0.15f)?.let { out["pants"] = it }
        // lower：膝踝 bbox 底边再向下延伸 25% 高度
        bbOf(kp, intArrayOf(13, 14, 15, 16), 0.1f)?.let { b ->
            b[3] += (b[3] - b[1]) * 0.25f; out["lower"] = b
        }
        return out
    }

    private fun dist(kp: PoseEstimator.Keypoints, a: Int, b: Int): Float {
        val dx = kp.xs[a] - kp.xs[b]; val dy = kp.ys[a] - kp.ys[b]
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * The padding is a fraction of the span on each side, e.g. an x span of 0..100 with expand
     * 0.15 becomes -15..115; a zero span gets no padding and is later rejected by regionHist.
     */
    private fun bbOf(kp: PoseEstimator.Keypoints, idx: IntArray, expand: Float): FloatArray? {
        var x1 = Float.MAX_VALUE; var y1 = Float.MAX_VALUE
        var x2 = -Float.MAX_VALUE; var y2 = -Float.MAX_VALUE
        for (i in idx) {
            if (kp.scores[i] < KP_GATE) return null
            x1 = min(x1, kp.xs[i]); y1 = min(y1, kp.ys[i])
            x2 = max(x2, kp.xs[i]); y2 = max(y2, kp.ys[i])
        }
        val gx = (x2 - x1) * expand; val gy = (y2 - y1) * expand
        return floatArrayOf(x1 - gx, y1 - gy, x2 + gx, y2 + gy)
    }

    /** ROI → 16×16 色相×饱和度直方图 + 16 档明度直方图，两段各自 L1 归一化后拼成 DIM 维。
     *  ROI 宽或高不足 4 像素返 null。 */
    private fun regionHist(px: IntArray, w: Int, h: Int, r: FloatArray): FloatArray? {
        // Coordinates are truncated and then clamped to the image, so a region partly off-frame is
        // cropped and one fully outside collapses to zero width and returns null.
        val x1 = r[0].toInt().coerceIn(0, w); val x2 = r[2].toInt().coerceIn(0, w)
        val y1 = r[1].toInt().coerceIn(0, h); val y2 = r[3].toInt().coerceIn(0, h)
        if (x2 - x1 < 4 || y2 - y1 < 4) return null
        val hs = FloatArray(HUE_BINS * SAT_BINS)  // [hi*SAT_BINS+si] = 色相×饱和度
        val vs = FloatArray(VAL_BINS)             // 明度
        for (yy in y1 until y2) {
            val ro = yy * w
            for (xx in x1 until x2) {
                val p = px[ro + xx]
                // Red, green and blue come from bits 16–23, 8–15 and 0–7, and the top byte is
                // ignored.
                val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
                val v = mx  // V 取 max RGB
                // Saturation is scaled to an integer 0..255, and black gets 0.
                val s = if (mx == 0) 0 else (mx - mn) * 255 / mx
                // The hue sector hh lies in [0,6) and times 30 gives 0..179; pure red maps to 0
                // and pure green to 60, while greys fall into hue bin 0.
                val hBin = if (mx == mn) 0 else {
                    val hh = when (mx) {
                        r -> (g - b).toFloat() / (mx - mn)
                        g -> 2f + (b - r).toFloat() / (mx - mn)
                        else -> 4f + (r - g).toFloat() / (mx - mn)
                    }.let { if (it < 0) it + 6f else it }
                    (hh * 30f).toInt().coerceIn(0, 179)
                }
                // For example, hBin 60 gives 60*16/180=5, and s=255 gives saturation bin
                // 255*16/256=15.
                val hi = (hBin * HUE_BINS / 180).coerceIn(0, HUE_BINS - 1)
                val si = (s * SAT_BINS / 256).coerceIn(0, SAT_BINS - 1)
                hs[hi * SAT_BINS + si]++
                vs[(v * VAL_BINS / 256).coerceIn(0, VAL_BINS - 1)]++
            }
        }
        // The two blocks are normalized separately, so each sums to 1 and the joined vector sums
        // to 2.
        normalizeL1(hs)
        normalizeL1(vs)
        val out = FloatArray(DIM)
        hs.copyInto(out, 0)
        vs.copyInto(out, HUE_BINS * SAT_BINS)
        return out
    }

    private fun normalizeL1(a: FloatArray) {
        var s = 0f; for (x in a) s += x
        // A zero-sum array is left as it is rather than divided by zero.
        if (s > 1e-6f) for (i in a.indices) a[i] /= s
    }

    /** 由一帧像素与骨骼点建 archive。 */
    fun buildArchive(px: IntArray, w: Int, h: Int, kp: PoseEstimator.Keypoints): Archive? {
        val hists = HashMap<String, FloatArray>(4)
        for ((name, r) in regionsOf(kp)) {
            regionHist(px, w, h, r)?.let { hists[name] = it }
        }
        // At least 3 of the 4 possible regions must produce a histogram.
        return if (hists.size >= 3) Archive(hists) else null  // 至少 3 region 可用才建
    }

    /** 单帧逐 region 与 archive 算直方图相关，返 min(上半身均值, 下半身均值)。上半身或下半身无可比 region 返 null。 */
    fun skelSimOf(px: IntArray, w: Int, h: Int, kp: PoseEstimator.Keypoints, archive: Archive): Float? {
        var su = 0f; var nu = 0; var sl = 0f; var nl = 0
        for ((name, r) in regionsOf(kp)) {
            // A region missing on either side is skipped, not scored as zero.
            val da = archive.hists[name] ?: continue
            val db = regionHist(px, w, h, r) ?: continue
            val c = AppearanceHist.correl(db, da)
            if (name in UP_REGIONS) { su += c; nu++ } else { sl += c; nl++ }
        }
        if (nu == 0 || nl == 0) return null
        return min(su / nu, sl / nl)  // 上下半身同时像才算像
    }

    /** Guide 条目判据：
     *  pass = skelSim >= STRONG_SIM && skelSim > maxOther + SEP_MARGIN（严格大于）。skelSim 为 null 返 null。 */
    fun judge(box: Box, skelSim: Float?, maxOther: Float): Entry? {
        val sim = skelSim ?: return null
        // Example: sim 0.70 with maxOther 0.66 fails, because 0.70 is not above 0.71, even though
        // it clears STRONG_SIM.
        val pass = sim >= STRONG_SIM && sim > maxOther + SEP_MARGIN
        // Box centre, bottom and width are stored so that rescueFor can later check where a
        // candidate sits.
        return Entry(box.cx, box.y2, box.x2 - box.x1, sim, maxOther, pass)
    }
}
