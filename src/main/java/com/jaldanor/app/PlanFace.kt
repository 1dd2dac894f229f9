package com.jaldanor.app

/**
 * plan 端人脸候选:框 x1/y1/x2/y2、score、来源 src 与 crop 区间 cropX1..cropX2。
 *
 * id:初始为空,由调用方赋值。
 */
class PlanFace(
    val x1: Float, val y1: Float, val x2: Float, val y2: Float,
    val score: Float,
    val src: String,
    val cropX1: Float,
    val cropX2: Float,
) {
    /**
     * Computed on each read; for example, x1=0.2 and x2=0.6 give cx=0.4.
     */
    val cx: Float get() = (x1 + x2) / 2f
    val cy: Float get() = (y1 + y2) / 2f
    val w: Float get() = x2 - x1
    var id: String = ""
}
