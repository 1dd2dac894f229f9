package com.jaldanor.app

/** One subject's keyframe at a time: box + foot-Y + the same box's shape (per-frame mask). */
data class Anchor(
    val tMs: Long,
    val cx: Float,
    val cy: Float,
    val w: Float,
    val h: Float,
    val boxes: List<Box>,
    val nd: List<Boolean> = emptyList(),  // boxes[i] is a real detection (vs a held box)
    // Detector floor anchor: independent body center + its own (floor corner) height. When set,
    // this timepoint's GUARD is anchored to the body, not to the mask bbox. null = no fresh body
    // detection at this point.
    val guardCx: Float? = null,
    val guardH: Float = 0f,
)
