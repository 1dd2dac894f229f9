package com.jaldanor.app

import kotlin.math.max

object ProgressBudgetSpec {
    /**
     * 预估模型版本。
     */
    const val TABLE_VERSION = 8

    /** 基线 detectClass:200ms/帧。 */
    const val BASE_DETECT_CLASS_MS: Double = 200.0

    /** 设计期 reid 帧数 = REID_COVERAGE × detect 帧数。 */
    const val REID_COVERAGE: Double = 0.69

    // ----- 单一公式 `帧次x每帧常数` -----
    // 估算帧数(设计期无真值): detect=estimateDetectFrames; reid=REID_COVERAGE×detect;
    // mask=durSec*K_MASK*nSubject(单独常数)。

    const val PASS_4K: Double = 1.26

    const val PASS_4K_LONG_SIDE: Int = 2560

    const val PASS_HDR: Double = 3.42

    const val PASS_DEV_EXP: Double = 0.36

    /** MASK 的设备缩放指数。 */
    const val MASK_DEV_EXP: Double = 0.21

    /** AUDIO 族的设备缩放指数。 */
    const val AUDIO_DEV_EXP = 0.4

    /**
     * 同一公式 **帧次x每帧常数** 的各 phase 常数。
     */
    const val K_BEAT: Double = 0.214
    const val K_RENDER: Double = 0.0402
    const val K_AUDIO: Double = 0.205

    const val K_PASS: Double = 0.2128

    /** DETECT 每帧常数。 */
    const val K_DET: Double = 0.1003
    /** REID 每帧每 subject 常数。 */
    const val K_REID: Double = 0.0559

    /**
     * TRACK 每秒每 subject 常数。
     */
    const val K_TRACK: Double = 0.02
    /** MASK 每秒每 subject 常数。 */
    const val K_MASK: Double = 0.35

    /**
     * Example: 60 s at 200 ms gives 150, raised to 250. 600 s gives 1500, lowered to 1200.
     */
    private const val DETECT_BUDGET_MS = 80000.0

    /** detect 抽样间隔 ms: 按总预算摊到时长上, 不低于 250、不高于 1200。 */
    fun sampleMs(durMs: Long, detectClassMs: Long): Long =
        max(250.0, durMs * detectClassMs / DETECT_BUDGET_MS).toLong().coerceAtMost(1200L)

    /** detect 抽样数上限, 限制在 [2, 400]。 */
    fun maxSamples(durMs: Long, detectClassMs: Long): Int =
        (durMs / sampleMs(durMs, detectClassMs) + 2).toInt().coerceIn(2, 400)

    /** 设计期 detect 帧数估算(至少 1)。 */
    fun estimateDetectFrames(durMs: Long, detectClassMs: Long): Int {
        val sample = sampleMs(durMs, detectClassMs)
        // Example: 60 s at 200 ms gives min(60000/250 + 2 = 242, 241) = 241. 600 s gives min(400,
        // 501) = 400.
        return minOf(maxSamples(durMs, detectClassMs).toLong(), durMs / sample + 1L).toInt().coerceAtLeast(1)
    }
}
