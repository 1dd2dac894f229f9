/*
 * Holds one box with its score; toString labels the fields SF, not PreviewFace.
 */
package com.jaldanor.app

/** 预览用的人脸框。 */
data class PreviewFace(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val score: Float) {
    override fun toString(): String = "SF(x1=$x1, y1=$y1, x2=$x2, y2=$y2, score=$score)"
}
