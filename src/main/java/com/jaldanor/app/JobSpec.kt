/*
 * Describes one processing job and estimates the cost of a single pass. The estimate starts from
 * the duration, is raised for HDR and large sources, and is scaled by detection speed.
 */
package com.jaldanor.app

// ── 作业规格：时长、帧率、检测耗时、主体数、输出模式等，用于估算单遍处理耗时 ──
data class JobSpec(
    val durMs: Long, val srcFps: Int,
    val detectClassMs: Long,
    val nSubject: Int,
    val mode: OutMode,
    val isHdr: Boolean = false,
    /** 源视频长边像素。 */
    val srcLongSide: Int = 0  // 0 = 未知
) {
    val slowSampling get() = ProgressBudgetSpec.sampleMs(durMs, detectClassMs) > 300

    val hasVertical get() = mode != OutMode.LANDSCAPE
    /**
     * BOTH needs two encoder streams; every other mode needs one.
     */
    val encStreams get() = if (mode == OutMode.BOTH) 2 else 1
    val durSec get() = durMs / 1000.0
    /** 单遍耗时估算（秒）：时长基底 × HDR 系数 × 高分辨率系数 × 检测耗时修正。 */
    fun passCostSec(): Double {
        var c = durSec * ProgressBudgetSpec.K_PASS
        if (isHdr) c *= ProgressBudgetSpec.PASS_HDR
        if (srcLongSide >= ProgressBudgetSpec.PASS_4K_LONG_SIDE) c *= ProgressBudgetSpec.PASS_4K
        // When detectClassMs equals BASE_DETECT_CLASS_MS, this factor is 1 and the cost is
        // unchanged.
        return c * Math.pow(detectClassMs / ProgressBudgetSpec.BASE_DETECT_CLASS_MS, ProgressBudgetSpec.PASS_DEV_EXP)
    }
}
