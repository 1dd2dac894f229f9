/*
 * A scored box whose cx and cy getters compute its center; for example, (0,0,4,2) gives (2,1).
 */
package com.jaldanor.app

/** 一个检测框，坐标为 (x1,y1,x2,y2)，附带得分。 */
data class Box(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val score: Float
) {
    val cx: Float get() = (x1 + x2) / 2f
    val cy: Float get() = (y1 + y2) / 2f
}
