/*
 * Converts measured render durations into milliseconds-per-source-frame samples, keyed by
 * orientation and subject count, and folds them into a RenderCostTable by exponential smoothing.
 * measure produces the samples from one job, and merge blends them into a copy of the previous
 * table, so the old table is left as it was.
 */
package com.jaldanor.app

// 【设备渲染速度记忆】纯函数：把本次渲染实测耗时折算成每总画幅帧的毫秒数,
// 并以指数平滑(ALPHA)更新 RenderCostTable。
object RenderCostPolicy {
    const val ALPHA = 0.4   // 新样本权重(低=抗抖,高=快跟硬件)
    const val MIN_ROUND_MS = 1000L // 安全网:短于此的时长不记,免污染均值

    // 从渲染结果算本轮各维度的 ms-per-frame 样本。
    // both:comboOk 为 false 且有两轮时长时按轮序各记一条,否则不记;
    // 单一画幅:用 renderTotalMs 记一条(为 null 时不记)。
    fun measure(spec: JobSpec, roundMs: List<Long>, renderTotalMs: Long?, comboOk: Boolean): Map<String, Double> {
        val n = spec.nSubject.coerceAtLeast(1)
        // For example, 10 s at 30 fps gives 300 frames, so a 6000 ms render records 20.0 ms per
        // frame.
        val totalFrames = spec.durSec * spec.srcFps
        if (totalFrames <= 0.0) return emptyMap()
        val t = mutableMapOf<String, Double>()
        when {
            spec.mode == OutMode.BOTH && !comboOk && roundMs.size >= 2 -> {
                // Only the first two rounds are read, in order vertical then horizontal; any
                // further entries are ignored.
                put(t, n, totalFrames, true, roundMs[0])   // 第一轮=竖屏
                put(t, n, totalFrames, false, roundMs[1])
            }
            spec.mode == OutMode.BOTH -> return emptyMap() // 无法分轮:无干净时长可记
            else -> {
                if (renderTotalMs != null) put(t, n, totalFrames, spec.mode == OutMode.VERTICAL, renderTotalMs)
            }
        }
        return t
    }

    private fun put(t: MutableMap<String, Double>, n: Int, totalFrames: Double, vertical: Boolean, ms: Long) {
        // A round shorter than this leaves no sample at all, so merge keeps the old value for that
        // key.
        if (ms < MIN_ROUND_MS) return
        t[RenderCostTable.key(vertical, n)] = ms / totalFrames
    }

    // 把本轮样本揉进旧表:同维度旧值>0 则均值平滑,否则直接采用(首测)。
    fun merge(old: RenderCostTable, measured: Map<String, Double>): RenderCostTable {
        if (measured.isEmpty()) return old
        val m = old.msPerFrame.toMutableMap()
        for ((k, v) in measured) {
            val o = m[k]
            // For example, an old value of 20 and a sample of 30 give 20·0.6 + 30·0.4 = 24; keys
            // with no new sample carry over unchanged.
            m[k] = if (o == null || o <= 0) v else o * (1 - ALPHA) + v * ALPHA
        }
        return RenderCostTable(m)
    }
}
