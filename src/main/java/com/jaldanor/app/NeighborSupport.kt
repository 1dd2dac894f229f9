/*
 * Carries a status, optional left and right similarity scores and topology flags. log() renders
 * them as one line, printing NA for a missing score and appending the topology note only when it
 * is non-empty; bothSides and topologyMismatch are not printed.
 */
package com.jaldanor.app

// 左右邻的相似度与拓扑检查结果，log() 输出单行诊断
class NeighborSupport(
    val status: String,
    val leftSim: Float?,
    val rightSim: Float?,
    val bothSides: Boolean,
    val topologyMismatch: Boolean = false,
    val topologyNote: String = "",
) {
    fun log(): String {
        val left = leftSim?.let { "leftSim=%.2f".format(it) } ?: "leftSim=NA"
        val right = rightSim?.let { "rightSim=%.2f".format(it) } ?: "rightSim=NA"
        val topo = if (topologyNote.isEmpty()) "" else ",topology=$topologyNote"
        return "neighborSupport=$status($left,$right$topo)"
    }
}
