/*
 * Compares PlanHit objects only by tMs; equal timestamps count as ties.
 */
package com.jaldanor.app

/** 按命中时间 tMs 升序比较。 */
class HitTMsComparator : Comparator<PlanHit> {
    override fun compare(o1: PlanHit, o2: PlanHit): Int = compareValues(o1.tMs, o2.tMs)
}
