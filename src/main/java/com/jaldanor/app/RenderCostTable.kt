/*
 * Looks up stored per-frame render costs by orientation and subject count, and derives the
 * vertical round's share of a two-round render.
 */
package com.jaldanor.app

// 【设备渲染速度记忆】按(画幅, 主角数)记录本机渲染成本:毫秒/总画幅帧。
// 缺项返回 null。
data class RenderCostTable(val msPerFrame: Map<String, Double> = emptyMap()) {
    fun get(vertical: Boolean, nSubject: Int): Double? = msPerFrame[key(vertical, nSubject)]

    // both 模式第一轮(竖屏)占总量的比例 = v/(h+v),钳在 [W_MIN, W_MAX] 防极端值;
    // 须双维度都有正值数据否则 null。
    fun firstRoundWeight(nSubject: Int): Double? {
        val v = get(true, nSubject) ?: return null
        val h = get(false, nSubject) ?: return null
        if (v <= 0 || h <= 0) return null
        // For example, v = 30 and h = 10 give 0.75, which is clamped to 0.65.
        return (v / (h + v)).coerceIn(W_MIN, W_MAX)
    }

    companion object {
        const val W_MIN = 0.35  // 第一轮权重下钳
        const val W_MAX = 0.65 // 第一轮权重上钳
        fun key(vertical: Boolean, nSubject: Int): String =
            (if (vertical) "v" else "h") + nSubject.coerceIn(1, 2)
    }
}
