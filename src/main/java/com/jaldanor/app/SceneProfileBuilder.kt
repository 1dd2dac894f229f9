/*
 * Builds a scene profile from per-frame detection lists. Standing-still people ("non-dancers") are
 * found first by tracking detections across all frames. In the main dancer's frame, the dancer's
 * detection becomes the identity profile, the other detections become roster candidates, and the
 * tallest person just in front becomes the occluder. The non-dancer list is computed once and used
 * to filter both the roster and the occluder. FeatureFlags.nondancerGapTrack picks both the
 * tracking variant and the match window in isNonDancer.
 */
package com.jaldanor.app

import kotlin.math.abs
import kotlin.math.max

/**
 * 从逐帧检测结果建场景画像：
 *  identity — 主舞者的外观档案；
 *  roster — 同帧其他候选人的外观（附最不像的部位）；
 *  nonDancers — 长时间原地不动的人的 (cx, 足底y)；
 *  occluderCard — 主舞者正前方、比他更高的人的 hist。
 */
object SceneProfileBuilder {

    /**
     * Preconditions: aIdx must index dets, and sDet must have a non-null hist, or the `!!` below
     * throws.
     */
    fun build(
        dets: List<List<Det>>,          // 逐帧全部检测结果
        aIdx: Int,                      // 主舞者所在帧索引
        sDet: Det,                      // 主舞者在该帧的检测（须有 hist）
        log: StringBuilder,
        logEnabled: Boolean,
    ): SceneProfile {
        // Computed before the roster and occluder steps because both consult it.
        val nonDancers = computeNonDancers(dets)

        val hist = sDet.hist!!
        val feetY = sDet.box.y2
        // With no part hists, an all-null array is used, so every part comparison below is skipped
        // and minBodyMod stays -1.
        val parts = sDet.parts ?: arrayOfNulls<FloatArray>(AppearanceHist.PART_NAMES.size)
        val height = sDet.box.y2 - sDet.box.y1
        // 主舞者档案: (hist, 部位 hists, 高度, 足底y, hist2)
        val aProfile = SubjectIdentityProfile(
            subjSig = hist,
            subjParts = parts,
            subjH = height,
            seedFoot = feetY,
            subjSig2 = sDet.hist2,
        )

        // 候选 roster：本帧除主舞者外、有 hist 且不是非舞者的人；记下相关最低（且不超上限）的部位
        val roster = mutableListOf<RosterMember>()
        // Caps are indexed by part. For part correlations 0.10, 0.55, 0.30, 0.45, parts 1 and 3
        // exceed their caps, so the minimum is 0.10 at index 0.
        val rosterThr = floatArrayOf(0.15f, 0.40f, 0.40f, 0.40f)  // 各部位相关上限，超过的部位不参与取最小
        for (det in dets[aIdx]) {
            if (det === sDet) continue
            val dh = det.hist ?: continue
            if (isNonDancer(nonDancers, det.box)) continue
            val trunk = AppearanceHist.correl(hist, dh)
            val fh = abs(det.box.y2 - feetY)
            // Example: trunk 0.6 and foot difference 0.2 means the candidate is dropped; a
            // candidate with trunk 0.4 is kept whatever its foot height.
            if (trunk >= 0.50f && fh > 0.14f) continue  // 外观相近但足底高度差大的跳过
            val dParts = det.parts
            var minBody = 1.0f
            var minBodyMod = -1
            if (dParts != null) {
                for (mi in dParts.indices) {
                    val ah = parts[mi] ?: continue
                    val bh = dParts[mi] ?: continue
                    val c = AppearanceHist.correl(ah, bh)
                    // A NaN correlation passes the cap test but fails `c < minBody`, so it is
                    // never chosen.
                    if (!(c > rosterThr[mi]) && c < minBody) { minBody = c; minBodyMod = mi }
                }
            }
            // Only the index of the least-similar part is stored, not its correlation value.
            roster.add(RosterMember(dh, det.box.cx, dParts, minBodyMod, trunk, det.hist2))
        }

        // 遮挡者：与主舞者 cx 相差不超过 0.10、高度超过主舞者 1.08 倍的最高检测
        val occH = height * 1.08f
        val occluder = dets[aIdx].filter { it !== sDet }
            .mapNotNull { det ->
                if (isNonDancer(nonDancers, det.box)) return@mapNotNull null
                if (abs(det.box.cx - sDet.box.cx) > 0.10f) return@mapNotNull null
                val h = det.box.y2 - det.box.y1
                // Example: dancer height 0.30 gives occH 0.324; a detection 0.33 tall qualifies,
                // one exactly 0.324 does not.
                if (h <= occH) return@mapNotNull null
                if (det.hist == null) return@mapNotNull null
                Triple(h, det.box, det.hist)
            }
            .maxByOrNull { it.first }

        if (logEnabled) {
            log.append("V2 建档(先非舞者→花名册排非舞者→遮挡者排非舞者): roster=${roster.size} " +
                "非舞者=${nonDancers.size} ${occluder?.let { "正前方有遮挡者" } ?: "无遮挡者"}\n")
        }
        return SceneProfile(
            identity = aProfile,
            roster = roster,
            nonDancers = nonDancers,
            occluderCard = occluder?.third,
        )
    }

    /**
     * With the flag on, the foot window is asymmetric. For a non-dancer foot at 0.70, a foot at
     * 0.64 (difference -0.06) matches but 0.76 (+0.06) does not. With the flag off, the window is
     * ±0.08 either way.
     */
    private fun isNonDancer(nds: List<Pair<Float, Float>>, b: Box): Boolean {
        if (FeatureFlags.nondancerGapTrack) {
            // 足底 y 差须在 (-0.08, 0.05) 之内
            for ((cx, fy) in nds) {
                if (abs(b.cx - cx) < 0.06f && b.y2 - fy > -0.08f && b.y2 - fy < 0.05f) return true
            }
        } else {
            for ((cx, fy) in nds) {
                if (abs(b.cx - cx) < 0.06f && abs(b.y2 - fy) < 0.08f) return true
            }
        }
        return false
    }

    /** 按 FeatureFlags 选择允许缺帧的跟踪版或旧版。 */
    private fun computeNonDancers(dets: List<List<Det>>): List<Pair<Float, Float>> {
        return if (FeatureFlags.nondancerGapTrack) computeNonDancersGapTrack(dets)
        else computeNonDancersLegacy(dets)
    }

    /**
     * 逐帧近邻跟踪（cx 差 <0.08 且足底差 <0.10，允许缺 5 帧），取出现 ≥30% 帧的轨，
     * 再把横向移动小、位于画面边缘或足底明显高于中位线的轨当作非舞者。
     */
    private fun computeNonDancersGapTrack(dets: List<List<Det>>): List<Pair<Float, Float>> {
        // last is the most recently matched detection, gap counts consecutive missed frames, and
        // birth is the creation order used for tie-breaking.
        class Trk(var last: Det, val members: ArrayList<Det>, var gap: Int, val birth: Int)
        val nFrames = dets.size
        if (nFrames == 0) return emptyList()
        val tracks = mutableListOf<Trk>()
        var prevAlive = emptyList<Trk>()  // 上一帧仍存活的轨
        for (i in 0 until nFrames) {
            val assigned = HashSet<Det>()
            val alive = mutableListOf<Trk>()
            // 按缺帧数、出生顺序依次为各轨找 cx 最近的续接检测
            for (ti in prevAlive.sortedWith(compareBy<Trk>({ it.gap }, { it.birth }))) {
                var bestM: Det? = null
                var bestD = Float.MAX_VALUE
                for (d in dets[i]) {
                    if (d in assigned) continue
                    val dcx = abs(d.box.cx - ti.last.box.cx)
                    // Matching compares against the last matched detection even after missed
                    // frames. Among detections in the window, the one with the smallest cx
                    // difference wins.
                    if (dcx < 0.08f && abs(d.box.y2 - ti.last.box.y2) < 0.10f && dcx < bestD) { bestD = dcx; bestM = d }
                }
                if (bestM != null) {
                    assigned.add(bestM)
                    ti.members.add(bestM)
                    ti.last = bestM
                    ti.gap = 0
                    alive.add(ti)
                } else if (ti.gap < 5) {
                    ti.gap++
                    alive.add(ti)
                }
            }
            // 没接上已有轨的检测开新轨
            for (d in dets[i]) {
                if (d in assigned) continue
                val nt = Trk(d, arrayListOf(d), 0, tracks.size)
                tracks.add(nt)
                alive.add(nt)
            }
            prevAlive = alive
        }
        // 出现 ≥30% 帧的轨
        val coarse = tracks.filter { it.members.size >= nFrames * 0.3f }
        // 各轨 (range, cx, foot, 逐成员 cx)
        class P(val range: Float, val cx: Float, val foot: Float, val cxs: List<Float>)
        val comps = coarse.map { c ->
            val cxs = c.members.map { it.box.cx }
            P(cxs.maxOrNull()!! - cxs.minOrNull()!!, cxs.average().toFloat(), c.members.map { it.box.y2 }.average().toFloat(), cxs)
        }
        // Fewer than three long tracks yields no non-dancers.
        if (comps.size < 3) return emptyList()
        // Example: ranges 0.02, 0.20, 0.30 give mean 0.173 and quarter 0.043. Only 0.20 and 0.30
        // remain, so the reference range becomes 0.25.
        var range = comps.map { it.range }.average().toFloat()
        val rng = comps.filter { it.range >= range / 4f }
        if (rng.isNotEmpty()) range = rng.map { it.range }.average().toFloat()
        // If the reference range is below 0.08, no one is treated as a non-dancer.
        if (range < 0.08f) return emptyList()
        // 足底中位线（只取 range 达标的轨）
        val footRows = rng.map { it.foot }.sorted()
        // For an even count this takes the upper middle value: size 4 gives index 2.
        val footMedian = if (footRows.isNotEmpty()) footRows[minOf(footRows.size - 1, footRows.size / 2)] else Float.NaN
        val result = mutableListOf<Pair<Float, Float>>()
        // 中位数
        fun median(xs: List<Float>): Float {
            val s = xs.sorted()
            return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2f
        }
        for (c in comps) {
            val onEdge = c.cx < 0.06f || c.cx > 0.94f
            // True when the track's mean foot y is more than 0.08 below the median foot y.
            val aboveDancer = !footMedian.isNaN() && (footMedian - c.foot) > 0.08f
            if (onEdge || aboveDancer) {
                // A track that moved at least half the reference range is treated as a dancer even
                // at the edge.
                if (c.range >= range / 2f) continue
                // 把 cx 序列分 4 段，各段中位数的极差 <0.06 才算原地不动
                val splitW = max(1, c.cxs.size / 4)
                val segMedians = ArrayList<Float>()
                for (si in 0 until 4) {
                    val i0 = si * splitW; val i1 = i0 + splitW
                    if (i1 <= c.cxs.size) median(c.cxs.subList(i0, i1)).let { segMedians.add(it) }
                }
                val medianSpread = if (segMedians.size == 4) segMedians.maxOrNull()!! - segMedians.minOrNull()!! else c.range
                // Written as a negation, so a NaN spread also counts as standing still.
                if (!(medianSpread >= 0.06f)) result.add(c.cx to c.foot)
            }
        }
        return result
    }

    /** 旧版：不允许缺帧的逐帧近邻跟踪，取 range 小于平均 1/4 的轨。 */
    private fun computeNonDancersLegacy(dets: List<List<Det>>): List<Pair<Float, Float>> {
        // A list's index in bufs is its track id.
        val bufs = mutableListOf<ArrayList<Det>>()     // 各轨逐帧成员
        var prev = emptyList<Pair<Int, Det>>()  // (轨id, 上一帧成员)
        for (f in dets) {
            val assigned = HashSet<Det>()
            val curr = mutableListOf<Pair<Int, Det>>()
            // There is no gap tolerance here. An unmatched track stops growing, and a reappearing
            // person starts a new track.
            for ((tid, last) in prev) {
                var best: Det? = null
                var bestD = Float.MAX_VALUE
                for (d in f) {
                    if (d in assigned) continue
                    val dcx = abs(d.box.cx - last.box.cx)
                    if (dcx < 0.08f && abs(d.box.y2 - last.box.y2) < 0.10f && dcx < bestD) { bestD = dcx; best = d }
                }
                if (best != null) {
                    assigned.add(best)
                    bufs[tid].add(best)
                    curr.add(tid to best)
                }
            }
            for (d in f) {
                if (d in assigned) continue
                bufs.add(arrayListOf(d))
                curr.add((bufs.size - 1) to d)
            }
            prev = curr
        }
        val coarse = bufs.filter { it.size >= dets.size * 0.3f }
        val comps = coarse.map { d -> val cx = d.map { it.box.cx }; Triple(cx.maxOrNull()!! - cx.minOrNull()!!, cx.average().toFloat(), d.map { it.box.y2 }.average().toFloat()) }
        if (comps.size < 3) return emptyList()
        var range = comps.map { it.first }.average().toFloat()
        val rng = comps.map { it.first }.filter { it >= range / 4f }
        if (rng.isNotEmpty()) range = rng.average().toFloat()
        if (range < 0.08f) return emptyList()
        val result = mutableListOf<Pair<Float, Float>>()
        for (cmp in comps) {
            // Unlike the gap-tracking version, any slow track counts, with no edge or foot-height
            // condition.
            if (cmp.first < range / 4f) result.add(cmp.second to cmp.third)
        }
        return result
    }
}
