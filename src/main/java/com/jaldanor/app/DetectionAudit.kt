package com.jaldanor.app

// 单帧检测审计：记录过阈值的数量，以及分数低于阈值但在阈值下方 0.2 范围内的候选。
data class DetectionAudit(
    val queryCount: Int,                            // 模型本帧输出 query 总数
    val threshold: Float,                           // 当帧使用的阈值
    val acceptedCount: Int,                         // 过阈值的人框数
    val nearThresholdRejectedCount: Int,            // 落在 [max(thr-0.2, 0), thr) 内的被拒 query 数
    val nearThresholdRejected: List<Box>,           // 同上，按分数降序
)
