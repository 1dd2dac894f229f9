/*
 * Orders float arrays by how close element 0 lies to planCx[fi], nearest first.
 */
package com.jaldanor.app

import kotlin.math.abs

/** 按 |f[0] - planCx[fi]| 升序比较。 */
class DistanceComparator(
    private val planCx: FloatArray,
    private val fi: Int,
) : Comparator<FloatArray> {
    override fun compare(f1: FloatArray, f2: FloatArray): Int =
        compareValues(abs(f1[0] - planCx[fi]), abs(f2[0] - planCx[fi]))
}
