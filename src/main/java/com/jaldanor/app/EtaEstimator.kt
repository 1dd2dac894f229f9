package com.jaldanor.app

import android.os.SystemClock

/**
 * 低频 ETA 估算。
 *
 * `update(p)` 返回预计剩余分钟的中文文案（还需 N 分钟），或 null=暂不显示。
 * - 热机前 ETA 延后：已流逝 < WARMUP_MS 或样本 < 2 或首尾跨度 < 500ms → null。
 * - p≥0.999 → "马上就好"。
 * - 滑窗估算 + 抖动缓冲；剩余 <60s 且不足 1 分钟时显示"马上就好"。
 */
class EtaEstimator {
    private val t0 = SystemClock.elapsedRealtime()
    private val win = ArrayDeque<Pair<Long, Float>>()      // (已流逝ms, progress)
    private var shownMin = -1

    private val WINDOW_MS = 4_000L
    private val WARMUP_MS = 2_500L

    fun update(p: Float): String? {
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - t0
        val pv = p.coerceIn(0f, 1f)
        win.addLast(elapsed to pv)
        // Drops samples older than 4 s but always keeps at least two for a rate.
        while (win.size > 2 && elapsed - win.first().first > WINDOW_MS) win.removeFirst()
        if (pv >= 0.999f) return "马上就好"
        if (elapsed < WARMUP_MS || win.size < 2) return null
        val dt = elapsed - win.first().first
        val dp = pv - win.first().second
        // Stalled or backward progress would give an infinite or negative ETA.
        if (dt < 500L || dp <= 0.0001f) return null
        val rate = dp / dt
        // Example: pv 0.4, dp 0.1 over 2000 ms gives rate 0.00005/ms, so etaMs is 12000.
        val etaMs = ((1f - pv) / rate).toLong()
        // ≥1 分钟按整分钟上取整；已显示值附近（持平或只大 1 分钟）保持不动以防抖
        var min = ((etaMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
        // Shown 5: new 6 keeps 5, new 7 jumps to 7, new 4 drops to 4.
        shownMin = if (shownMin < 0 || min < shownMin) min else if (min <= shownMin + 1) shownMin else min
        min = shownMin
        // >MAX_MIN 出处理较慢提示；<60s 且不足 1 分钟显示"马上就好"
        return when {
            min > EtaCopy.MAX_MIN -> EtaCopy.TOO_SLOW
            etaMs < EtaCopy.NEAR_DONE_MS && min <= 1 -> "马上就好"
            else -> "还需 $min 分钟 · 请保持应用在前台"
        }
    }
}
