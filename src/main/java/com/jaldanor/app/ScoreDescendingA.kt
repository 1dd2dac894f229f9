package com.jaldanor.app

// 按 score 降序
private class ScoreDescendingA : Comparator<Box> {
    /**
     * Swapping a and b sorts higher scores first; ties return 0.
     */
    override fun compare(a: Box, b: Box): Int = b.score.compareTo(a.score)
}
