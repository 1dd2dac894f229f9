/*
 * Holds mutable tracking state: three source labels starting at "ANCHOR_STRONG", streak and frame
 * counters, and two rolling windows of per-frame median box heights. recordFrame fills both
 * windows. The other fields have no logic here and are read and written directly.
 */
package com.jaldanor.app

class AuditRuntime {
    var trackSource: String = "ANCHOR_STRONG"
    var cameraSource: String = "ANCHOR_STRONG"
    var outputSource: String = "ANCHOR_STRONG"
    var safeStreak: Int = 0
    var lowSimStreak: Int = 0
    var framesSinceLastStrong: Int = 0
    var framesSinceLastRejoin: Int? = null
    var framesSinceFallback: Int? = null
    var prevIdentityUncertain: Boolean? = false
    val recentHeightMedians: ArrayList<Float> = arrayListOf()
    val recentStrongHeightMedians: ArrayList<Float> = arrayListOf()

    fun recordFrame(frameDets: List<Det>, strong: Boolean) {
        // Median of the box heights, ignoring heights of 1e-4 or less; [0.2, 0.4, 0.3, 0.1] gives
        // (0.2 + 0.3) / 2 = 0.25. A frame with no usable height returns without recording
        // anything.
        val med = frameDets.map { it.box.y2 - it.box.y1 }.filter { it > 1e-4f }.sorted().let {
            if (it.isEmpty()) return
            if (it.size % 2 == 1) it[it.size / 2] else (it[it.size / 2 - 1] + it[it.size / 2]) / 2f
        }
        recentHeightMedians += med
        // Keeps the last 8 medians; strong frames go into both windows.
        if (recentHeightMedians.size > 8) recentHeightMedians.removeAt(0)
        if (strong) {
            recentStrongHeightMedians += med
            if (recentStrongHeightMedians.size > 8) recentStrongHeightMedians.removeAt(0)
        }
    }
}
