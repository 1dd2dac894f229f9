/*
 * Orders boxes by score, highest first, by swapping the arguments to compareValues. For example,
 * 0.9 sorts before 0.4.
 */
package com.jaldanor.app

val pickScreenScoreComparator: Comparator<Box> =
    Comparator { a, b -> compareValues(b.score, a.score) }
