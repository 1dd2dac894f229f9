package com.jaldanor.app

/** 一次命中:采样序号、时间戳与水平区间 qx1..qx2。 */
class PlanHit(
    val sampleIdx: Int,
    val tMs: Long,
    val qx1: Float,
    val qx2: Float,
)
