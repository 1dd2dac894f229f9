package com.jaldanor.app

/**
 * 视频处理中的 ETA 文案 —— 纯逻辑，无 Android/ML 依赖。
 *
 * 输入 remainMs：预计剩余毫秒。
 *
 * UX 契约：
 *  • ≥ 1 分钟按整分钟上取整（1:23 不外露）；
 *    估算变大连续 5 轮后 +1 分钟；估算变小立即跟随。
 *  • < 1 分钟：常驻文案，绝不倒数、绝不出"0 分钟"。
 *  • > 30 分钟：改用处理较慢的提示文案。
 */
class EtaCopy {
    private var shownMin = -1            // -1 = 尚未首次落点
    private var upStreak = 0

    fun of(remainMs: Long): String {
        // Returns before touching state, so sub-minute readings leave shownMin and upStreak
        // unchanged.
        if (remainMs < NEAR_DONE_MS) return "马上就好"

        // Ceiling to whole minutes: 61_000 ms gives 2, 60_000 ms gives 1.
        val rawMin = ((remainMs + 59_999L) / 60_000L).toInt().coerceAtLeast(1)
        shownMin = when {
            shownMin < 0 -> rawMin                          // 首次落点：上取整直接落
            rawMin < shownMin -> { upStreak = 0; rawMin }   // 估算变小：立即跟随
            // A larger estimate raises the shown value by only one minute, after 5 consecutive
            // larger readings.
            rawMin > shownMin -> if (++upStreak >= UP_STREAK) { upStreak = 0; shownMin + 1 } else shownMin
            else -> { upStreak = 0; shownMin }
        }
        return if (shownMin > MAX_MIN) TOO_SLOW else "还需 $shownMin 分钟 · 请保持应用在前台"
    }

    companion object {
        const val NEAR_DONE_MS = 60_000L        // < 1 分钟常驻
        const val UP_STREAK = 5                 // 估算变大时的抑制轮数
        const val MAX_MIN = 30                  // > 此值出处理较慢的提示
        const val TOO_SLOW =
            "这个视频处理较慢，请保持应用在前台"
    }
}
