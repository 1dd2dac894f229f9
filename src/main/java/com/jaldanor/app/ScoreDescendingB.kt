package com.jaldanor.app

// 按 score 降序
private class ScoreDescendingB : Comparator<Box> {
    /**
     * Comparing o1 against o reverses natural order, putting the highest score first.
     */
    override fun compare(o: Box, o1: Box): Int = o1.score.compareTo(o.score)
}
