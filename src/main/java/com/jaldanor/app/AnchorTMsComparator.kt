/*
 * Orders anchor indices by the tMs of the anchor each index selects in allAnchors.
 */
package com.jaldanor.app

/** sortBy(allAnchors[anchor].tMs) 用:List<Int> 比较 anchor 索引对应的时间戳。 */
class AnchorTMsComparator(private val allAnchors: List<Anchor>) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = compareValues(allAnchors[o1].tMs, allAnchors[o2].tMs)
}
