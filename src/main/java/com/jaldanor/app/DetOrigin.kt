package com.jaldanor.app

/**
 * 候选来源：
 * - DETECTOR：主检测器的检测框；
 * - CROP_DETECTOR：裁片内复检出的检测框；
 * - VLM_ONLY：仅由 VLM 给出的候选；
 * - LOW_CONF_RESCUE：低置信度兜底的候选。
 */
enum class DetOrigin {
    /**
     * Det uses DETECTOR when no origin is given.
     */
    DETECTOR, CROP_DETECTOR, VLM_ONLY, LOW_CONF_RESCUE
}
