/*
 * Pure millisecond arithmetic for a trim UI: spacing thumbnail timestamps, snapping a time to the
 * nearest keyframe, and clamping the start and end handles so the selection stays inside [0,
 * durMs] and is at least minSelMs long. It also formats times as m:ss and decides whether a
 * selection counts as a trim; the functions share no state.
 */
package com.jaldanor.app

import kotlin.math.abs

/**
 * 视频裁剪功能的纯逻辑（无 Android 依赖）。
 *
 * 覆盖：缩略图时间戳、关键帧吸附、起/终把手约束（最小间隔）、
 * 时间格式、启用裁剪判定。时间单位统一为毫秒。
 */
object TrimLogic {
    /**
     * Default minimum selection of 5 s.
     */
    const val MIN_SEL_MS: Long = 5000L

    /** n 张缩略图等间距时间戳（取各段中点）。 */
    fun thumbTimesMs(durMs: Long, n: Int): LongArray =
        LongArray(n) { (((it + 0.5) / n) * durMs).toLong() }

    /** 从 keyframesMs 中选与 targetMs 绝对差最小者；空则返回 targetMs。距离相等时取较早者。 */
    fun snapToKeyframe(keyframesMs: LongArray, targetMs: Long): Long {
        if (keyframesMs.isEmpty()) return targetMs
        var best = keyframesMs[0]
        for (k in keyframesMs) {
            val dk = abs(k - targetMs)
            val db = abs(best - targetMs)
            // The tie rule makes the result independent of array order: keyframes [1000, 3000]
            // with target 2000 give 1000.
            if (dk < db || (dk == db && k < best)) best = k
        }
        return best
    }

    /**
     * 约束拖动终止时间。返回 (新时间, 是否受最小间隔约束)。
     * isStart=true：左把手，约束于 [0, otherMs - minSelMs]；isStart=false：右把手，约束于 [otherMs + minSelMs, durMs]。
     */
    fun clampHandle(
        raw: Long, otherMs: Long, durMs: Long, isStart: Boolean,
        minSelMs: Long = MIN_SEL_MS,
    ): Pair<Long, Boolean> {
        if (isStart) {
            val max = otherMs - minSelMs
            return when {
                // When the other handle is within minSelMs of 0, start is pinned to 0 and flagged,
                // e.g. otherMs=3000 gives (0, true).
                max < 0L -> Pair(0L, true)
                raw > max -> Pair(max, true)
                // Clamping at zero is not reported as a min-gap constraint.
                raw < 0L -> Pair(0L, false)
                else -> Pair(raw, false)
            }
        } else {
            val min = otherMs + minSelMs
            return when {
                // Symmetric case: when otherMs is within minSelMs of the end, the result is
                // (durMs, true).
                min > durMs -> Pair(durMs, true)
                raw < min -> Pair(min, true)
                raw > durMs -> Pair(durMs, false)
                else -> Pair(raw, false)
            }
        }
    }

    /**
     * Minutes are not wrapped: 3725000 ms gives "62:05".
     */
    fun fmtMs(ms: Long): String = String.format("%d:%02d", ms / 60000, (ms / 1000) % 60)

    /** 是否产生了实际裁剪（容差 100ms）。 */
    fun isTrimmed(startMs: Long, endMs: Long, durMs: Long): Boolean =
        startMs > 100L || endMs < durMs - 100L
}
