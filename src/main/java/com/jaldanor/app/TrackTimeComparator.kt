package com.jaldanor.app

/** Orders sample indices by their timestamps in [times]. */
class TrackTimeComparator<T>(private val times: ArrayList<Long>) : Comparator<T> {

    /**
     * Elements must be Numbers usable as indices into times. Equal timestamps compare as 0.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(times[(a as Number).toInt()], times[(b as Number).toInt()])
    }
}
