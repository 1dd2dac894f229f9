package com.jaldanor.app

// 按 score 降序
private class ScoreDescendingA : Comparator<Box> {
    /**
     * Swapping o1 and o sorts higher scores first; ties return 0.
     */
    override fun compare(o: Box, o1: Box): Int = o1.score.compareTo(o.score)
}
