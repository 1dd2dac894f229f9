/*
 * Builds a normalized crop around a tracked subject's anchor for re-detection and maps boxes found
 * inside that crop back to full-frame coordinates. It also decides whether a new detection
 * duplicates an existing one and which of the two to keep. cropRequest output is what isDegenerate
 * and toGlobal take.
 */
package com.jaldanor.app

/**
 * 围绕 tracker 的 anchor 生成 crop 请求,并把 crop 内检出的 box 换算回整帧归一化坐标;
 * 另提供同人判定与两检出间的取舍规则。
 */
object LocalCropRedetect {
    private const val CROP_UP = 0.28f
    private const val CROP_DOWN = 0.32f
    const val OUT_SIZE = 384
    private const val SAME_IOU = 0.5f
    private const val SAME_FOOT_TOL = 0.08f
    private const val SCORE_TIE = 0.05f

    /** 围绕 anchor 取 crop(归一化坐标),左右半宽为 reach + extraHalf。 */
    fun cropRequest(
        frameIdx: Int,
        atMs: Long,
        s: ContinuousSubjectTrackerV2.FrameTrackSnapshot,
        extraHalf: Float = 0f,
    ): FrameSampler.CropRequest {
        // The crop reaches 0.28 above the anchor and 0.32 below it, and each edge is clamped to
        // [0,1]. A crop near a border therefore shrinks instead of shifting: anchorCx 0.1 with r
        // 0.2 gives x1 0 and x2 0.3.
        val r = s.reach + extraHalf
        return FrameSampler.CropRequest(
            frameIdx, atMs,
            (s.anchorCx - r).coerceIn(0f, 1f),
            (s.anchorCy - CROP_UP).coerceIn(0f, 1f),
            (s.anchorCx + r).coerceIn(0f, 1f),
            (s.anchorCy + CROP_DOWN).coerceIn(0f, 1f),
            OUT_SIZE,
        )
    }

    /**
     * True when clamping collapses either side below 0.001. For example, anchorCx 1.5 with r 0.2
     * clamps both x edges to 1.
     */
    fun isDegenerate(c: FrameSampler.CropRequest): Boolean =
        (c.x2 - c.x1) < 0.001f || (c.y2 - c.y1) < 0.001f

    // crop 内归一化 box → 整帧归一化 box。
    fun toGlobal(b: Box, c: FrameSampler.CropRequest): Box {
        val w = c.x2 - c.x1; val h = c.y2 - c.y1
        // This is a linear rescale: a crop spanning x 0.2 to 0.6 with box x1 0.5 gives 0.2 + 0.5 ×
        // 0.4 = 0.4. The score passes through unchanged.
        return Box(c.x1 + b.x1 * w, c.y1 + b.y1 * h, c.x1 + b.x2 * w, c.y1 + b.y2 * h, b.score)
    }

    /** 新检出是否与已有某检出同人(IoU 足够大,或中心接近且脚底对齐)。 */
    fun findSamePerson(existing: List<Det>, cand: Det): Det? {
        // Returns the first match in list order, not the closest one, and the centre test allows
        // up to half the narrower box's width.
        for (e in existing) {
            val a = e.box; val b = cand.box
            if (
                iou(a, b) > SAME_IOU ||
                (
                    kotlin.math.abs(a.cx - b.cx) <= minOf(a.x2 - a.x1, b.x2 - b.x1) * 0.5f &&
                        kotlin.math.abs(a.y2 - b.y2) <= SAME_FOOT_TOL
                    )
            ) return e
        }
        return null
    }

    /** cand 是否比 old 更可信(真实检出 > VLM-only;分更高;同分取略小=更紧的人体框)。 */
    fun preferOver(cand: Det, old: Det): Boolean {
        val cReal = cand.origin != DetOrigin.VLM_ONLY
        val oReal = old.origin != DetOrigin.VLM_ONLY
        // Origin outranks score. Score decides only when the two differ by at least 0.05, so 0.80
        // against 0.77 falls through to the smaller-area rule.
        if (cReal != oReal) return cReal
        val ds = cand.box.score - old.box.score
        if (kotlin.math.abs(ds) >= SCORE_TIE) return ds > 0f
        return area(cand.box) < area(old.box)
    }

    private fun iou(a: Box, b: Box): Float {
        val ix = maxOf(0f, minOf(a.x2, b.x2) - maxOf(a.x1, b.x1))
        val iy = maxOf(0f, minOf(a.y2, b.y2) - maxOf(a.y1, b.y1))
        val inter = ix * iy
        val u = area(a) + area(b) - inter
        return if (u <= 1e-6f) 0f else inter / u
    }

    private fun area(b: Box): Float = maxOf(0f, b.x2 - b.x1) * maxOf(0f, b.y2 - b.y1)
}
