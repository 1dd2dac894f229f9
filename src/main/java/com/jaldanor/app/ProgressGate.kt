package com.jaldanor.app

/**
 * 进度语义闸:对外显示的进度 shown 只升不降。
 *
 * - retrying:读数跌破 shown-[RETRY_DROP] → 进入回退状态;读数回到 shown+[REGAIN_EPS] 以上 → 解除
 * - quietTooLong:未在回退、shown 已 ≥[QUIET_FLOOR] 且未满,超过 [QUIET_MS] 无更新
 *
 * 纯计算,无 Android 依赖。
 */
class ProgressGate {

    /** 对外显示的进度,只升不降;读无锁。 */
    @Volatile var shown: Float = 0f; private set

    /** 最近一次读数。 */
    @Volatile var raw: Float = 0f; private set

    /** @Volatile:无锁设计的可见性前提 — 写线程与读线程不同。 */
    @Volatile var retrying: Boolean = false; private set
    @Volatile var lastUpdateAtMs = 0L; private set   // 上次更新的墙钟

    fun update(pr: Float, nowMs: Long) {
        lastUpdateAtMs = nowMs
        raw = pr
        // Example: with shown at 0.60, a reading of 0.54 is more than 0.05 below, so retrying
        // starts.
        if (!retrying && pr < shown - RETRY_DROP) retrying = true
        // 回到已显示水位以上 = 真推进,解回退闸。
        if (retrying && pr > shown + REGAIN_EPS) retrying = false
        if (pr > shown) shown = pr   // 只升不降
    }

    /**
     * 8 秒门:retrying=false 却长静默 ∧ shown 已近尾(≥95%)∧ 未满。不动 shown。
     */
    fun quietTooLong(nowMs: Long): Boolean =
        !retrying && shown >= QUIET_FLOOR && shown < 0.999f && lastUpdateAtMs != 0L &&
            nowMs - lastUpdateAtMs > QUIET_MS

    companion object {
        const val QUIET_MS = 8_000L
        const val QUIET_FLOOR = 0.95f
        const val REGAIN_EPS = 0.005f
        const val RETRY_DROP = 0.05f
    }

}
