package com.jaldanor.app

import kotlin.comparisons.compareValues

/** Orders sample indices by their timestamps in [mTimes]. */
class TrackTimeComparator<T>(private val mTimes: ArrayList<Long>) : Comparator<T> {

    /**
     * Elements must be Numbers usable as indices into mTimes. Equal timestamps compare as 0.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(mTimes[(a as Number).toInt()], mTimes[(b as Number).toInt()])
    }
}
