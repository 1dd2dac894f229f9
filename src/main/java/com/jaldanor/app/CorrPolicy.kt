/*
 * Keeps per-family and per-phase correction factors as a rolling blend. initialCorr returns a
 * stored record's table only when its app version, detClassMs and table version all match the
 * current ones; otherwise it returns the neutral table. merge starts from a usable old record or a
 * fresh neutral one, blends each supplied measurement into it, clamps the result to [0.25, 4.0],
 * and increments the merge count.
 */
package com.jaldanor.app

object CorrPolicy {
    const val CORR_MIN = 0.25
    const val CORR_MAX = 4.0
    const val ALPHA = 0.4            // 新测量在滚动融合中的权重

    // REID/TRACK 的测量永不进学习表
    val NEVER_LEARN = setOf(Phase.REID, Phase.TRACK)

    fun clamp(v: Double): Double = v.coerceIn(CORR_MIN, CORR_MAX)

    /** appVer / detClassMs / 表版本（8）任一不匹配即不可用，回中性表 */
    fun isUsable(rec: CorrRecord?, appVer: Int, detClassMs: Long): Boolean =
        rec != null && rec.appVer == appVer && rec.detClassMs == detClassMs && rec.tableVer == ProgressBudgetSpec.TABLE_VERSION

    fun initialCorr(rec: CorrRecord?, appVer: Int, detClassMs: Long): FamilyCorr =
        if (isUsable(rec, appVer, detClassMs)) rec!!.corr else FamilyCorr.NEUTRAL

    /** 滚动融合：新测量按 ALPHA 权重并入旧表，结果夹在 [CORR_MIN, CORR_MAX] */
    fun merge(
        old: CorrRecord?,
        measured: Map<Family, Double>,
        appVer: Int,
        detClassMs: Long,
        phaseMeasured: Map<Phase, Double> = emptyMap(),  // 可选
    ): CorrRecord {
        val base = if (isUsable(old, appVer, detClassMs)) old!! else
            CorrRecord(FamilyCorr.NEUTRAL, emptyMap(), 0, appVer, detClassMs, ProgressBudgetSpec.TABLE_VERSION)
        var corr = base.corr
        for (f in Family.values()) {
            val r = measured[f] ?: continue
            // On the first merge (n == 0) the measurement is taken as is; after that, an old value
            // of 1.0 and a measured 2.0 give 0.4*2.0 + 0.6*1.0 = 1.4.
            val blended = if (base.n == 0) r else ALPHA * r + (1 - ALPHA) * base.corr[f]
            corr = corr.with(f, clamp(blended))
        }
        // REID/TRACK 永不进学习表
        val m = base.phaseCorr.toMutableMap()
        for ((p, r) in phaseMeasured) {
            if (p in NEVER_LEARN) continue
            // Phase entries are keyed by name, and a phase seen for the first time takes its
            // measurement directly, whatever n is.
            val prev = m[p.name]
            m[p.name] = clamp(if (prev == null) r else ALPHA * r + (1 - ALPHA) * prev)
        }
        // n is incremented even when both measurement maps are empty.
        return CorrRecord(corr, m, base.n + 1, appVer, detClassMs, ProgressBudgetSpec.TABLE_VERSION)
    }
}
