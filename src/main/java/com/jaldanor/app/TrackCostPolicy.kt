package com.jaldanor.app

/**
 * 由走芯实测墙钟反推每趟 pass 的 cost,并以指数平均并入 [TrackCostTable]。
 *
 * 两个方法都是纯函数,不碰磁盘:
 * 1. [measure]:把本趟墙钟除以该趟的 pass cost,得到归一化的实测 cost。
 * 2. [merge]:把一次 measurement 用平滑常数 [ALPHA] 指数平均进现有 [TrackCostTable]。
 */
object TrackCostPolicy {

    /**
     * 指数平均的新样本权重(weight of the NEW observation):新样本占四成,旧值占六成。
     */
    const val ALPHA = 0.4

    /**
     * 低于此墙钟(毫秒)的实测值拒绝回写。
     */
    const val MIN_ACTUAL_MS = 100L

    /**
     * 把本趟 pass 的墙钟实测反解成归一化单位量 actualCostSec。
     *
     * 公式：`actualCostSec = trackActualMs / 1000.0 / passCostSec`,
     * 结果裁到 [TrackCostTable.MIN]..[TrackCostTable.MAX]。
     *
     * 返回空 map = 本趟不回写:
     * - [trackActualMs] 为 null
     * - [trackActualMs] < [MIN_ACTUAL_MS]
     * - [passCostSec] ≤ 0
     */
    fun measure(spec: JobSpec, trackActualMs: Long?, passCostSec: Double): Map<String, Double> {
        // Rejecting passCostSec ≤ 0 here also keeps the division below away from zero.
        if (trackActualMs == null || trackActualMs < MIN_ACTUAL_MS || passCostSec <= 0.0) {
            return emptyMap()
        }
        // E.g. 1500 ms over a pass cost of 0.5 gives 3.0; 20000 ms over 1.0 gives 20, which is
        // clamped to 8.0.
        val actualCostSec = (trackActualMs / 1000.0 / passCostSec).coerceIn(TrackCostTable.MIN, TrackCostTable.MAX)
        return mapOf(TrackCostTable.key(spec.slowSampling, spec.nSubject) to actualCostSec)
    }

    /**
     * 把 [measured] 指数平均进 [old],返回新表。
     * 已登记的格子:`new = ALPHA × measured + (1 − ALPHA) × old`;
     * 新格子:首次实测直接登记。
     * 两种情况的结果都 clamp 到 [TrackCostTable.MIN]..[TrackCostTable.MAX]。
     * [measured] 为空返回 [old] 本身。
     */
    fun merge(old: TrackCostTable, measured: Map<String, Double>): TrackCostTable {
        if (measured.isEmpty()) return old
        // Copies the passes, so the old table passed in is left unchanged. Insertion order is
        // kept.
        val merged = LinkedHashMap(old.passes)
        for ((key, actual) in measured) {
            val blended = merged[key]
            val next = if (blended == null) actual
            else ALPHA * actual + (1.0 - ALPHA) * blended
            merged[key] = next.coerceIn(TrackCostTable.MIN, TrackCostTable.MAX)
        }
        return TrackCostTable(merged)
    }
}
