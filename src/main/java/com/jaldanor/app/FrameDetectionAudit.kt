/*
 * Records the low-score detection count and boxes; the detections default to empty.
 */
package com.jaldanor.app

data class FrameDetectionAudit(
    val lowScoreCount: Int,
    val lowScoreBoxes: List<Box>,
    val lowScoreDets: List<Det> = emptyList()
)
