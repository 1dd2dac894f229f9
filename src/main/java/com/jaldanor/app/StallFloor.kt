/*
 * Smooths a progress fraction for display so that it never goes down, except for a large drop,
 * which counts as a restart. When the shown whole percentage stalls, it creeps toward the end of
 * the current phase.
 */
package com.jaldanor.app

/** 进度显示的"停滞抬升"：单调 + retry 重置 + 停滞时按 PACE_MS 匀速抬向阶段终点。 */
class StallFloor {
    companion object {
        const val RETRY_DROP = 0.05f   // raw 相对 lastRaw 下降超此值 = retry/清理重置
        const val STALL_MS = 5_000L    // 显示百分比不变 >=5s 才抬升
        const val PACE_MS = 8_000L     // 停滞时每 PACE_MS 抬升 1%
        const val PHASE_EPS = 0.002f   // clamp 到阶段窗末端的余量
        const val MAX_FLOOR = 0.99f
    }
    private var floor = 0f; private var lastRaw = -1f; private var lastTickMs = 0L; private var lastMoveMs = 0L; private var lastShownPct = -1
    /** raw: 子进度 0..1；phaseEnd: 当前阶段在全流程的终点分数；nowMs: 当前时刻（ms）。 */
    fun update(raw: Float, phaseEnd: Float, nowMs: Long): Float {
        if (lastMoveMs == 0L) { lastMoveMs = nowMs; lastTickMs = nowMs }
        // Example: lastRaw 0.60 and raw 0.50 reset to 0.50, while raw 0.57 keeps the floor at 0.60
        // and hides the dip.
        if (lastRaw >= 0f && raw < lastRaw - RETRY_DROP) { floor = raw; lastMoveMs = nowMs; lastTickMs = nowMs; lastRaw = raw; lastShownPct = (raw * 100).toInt(); return raw }
        lastRaw = raw
        if (raw > floor) floor = raw
        if (nowMs - lastMoveMs >= STALL_MS) {
            val cap = minOf(phaseEnd - PHASE_EPS, MAX_FLOOR)
            // The increment uses the time since the previous tick, at 1% per 8 s, so a tick 400 ms
            // later adds 0.0005; the result is capped at phaseEnd−0.002 and 0.99.
            if (cap > floor) floor = minOf(cap, floor + (nowMs - lastTickMs) * 0.01f / PACE_MS)
        }
        lastTickMs = nowMs
        val shown = maxOf(raw, floor)
        val p = (shown * 100).toInt()
        // The stall clock restarts whenever the whole percentage changes, including changes from
        // the creep itself, so the display waits 5 s, creeps to the next whole percent, then waits
        // again.
        if (p != lastShownPct) { lastShownPct = p; lastMoveMs = nowMs }
        return shown
    }
}
