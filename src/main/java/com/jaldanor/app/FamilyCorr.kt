/*
 * Keeps one correction factor per family, all neutral 1.0 by default; get reads one factor and
 * with returns a copy that changes only that family.
 */
package com.jaldanor.app

/**
 * 三家族(INFER / AUDIO / RENDER)修正系数,缺省均为 1.0(中性)。
 */
data class FamilyCorr(val infer: Double = 1.0, val audio: Double = 1.0, val render: Double = 1.0) {
    operator fun get(f: Family) = when (f) { Family.INFER -> infer; Family.AUDIO -> audio; Family.RENDER -> render }
    fun with(f: Family, v: Double) = when (f) { Family.INFER -> copy(infer = v); Family.AUDIO -> copy(audio = v); Family.RENDER -> copy(render = v) }
    companion object { val NEUTRAL = FamilyCorr() }
}
