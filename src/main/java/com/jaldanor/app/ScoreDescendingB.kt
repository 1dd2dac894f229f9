package com.jaldanor.app

// 按 score 降序
private class ScoreDescendingB : Comparator<Box> {
    /**
     * Comparing b against a reverses natural order, putting the highest score first.
     */
    override fun compare(a: Box, b: Box): Int = b.score.compareTo(a.score)
}
