/*
 * Matches boxes across consecutive frames one-to-one at the least total cost. solve runs the
 * Hungarian method with potentials on a matrix whose rows do not outnumber its columns. pair fills
 * that matrix with one minus continuity and transposes it when the previous frame has more boxes.
 * It returns a cur index or -1 for each previous box, and selfTestPasses checks pair on fixed
 * layouts.
 */
package com.jaldanor.app

/**
 * 逻辑：全局帧间目标分配（Hungarian 最小成本匹配）。
 * 纯函数，selfTestPasses() 可单测。
 */
object FrameAssignment {
    /**
     * 求最小总成本的行→列唯一匹配（带势函数的 Hungarian）。
     * @param cost cost[i][j]：第 i 行匹配第 j 列的成本（越小越好），要求行数 ≤ 列数
     * @return assign[i] = 匹配到的列 j 或 -1（未匹配）
     */
    fun solve(cost: Array<FloatArray>): IntArray {
        val n = cost.size                 // 行数
        if (n == 0) return IntArray(0)
        val m = cost[0].size              // 列数
        require(n <= m) { "FrameAssignment.solve 要求 rows ≤ cols,调用方负责转置" }
        val INF = Float.MAX_VALUE
        // u and v are 1-based row and column potentials, and column 0 is a dummy. p[j] is the row
        // holding column j, with 0 meaning free, and way[j] is the column before j on the search
        // path.
        val u = FloatArray(n + 1)
        val v = FloatArray(m + 1)
        val p = IntArray(m + 1)
        val way = IntArray(m + 1)
        for (i in 1..n) {
            // Row i starts on the dummy column, and the loop grows a path until it reaches a free
            // column.
            p[0] = i; var j0 = 0
            val minv = FloatArray(m + 1) { INF }
            val used = BooleanArray(m + 1)
            do {
                used[j0] = true
                val i0 = p[j0]; var delta = INF; var j1 = 0
                for (j in 1..m) if (!used[j]) {
                    val cur = cost[i0 - 1][j - 1] - u[i0] - v[j]
                    if (cur < minv[j]) { minv[j] = cur; way[j] = j0 }
                    if (minv[j] < delta) { delta = minv[j]; j1 = j }
                }
                for (j in 0..m) {
                    // Visited columns absorb delta through the potentials and the rest lower their
                    // slack by delta, so j1 becomes reachable at zero reduced cost.
                    if (used[j]) { u[p[j]] += delta; v[j] -= delta } else minv[j] -= delta
                }
                j0 = j1
            } while (p[j0] != 0)
            // Walks way back to column 0, moving each row on the path one column over, which adds
            // row i to the matching.
            do { val j1 = way[j0]; p[j0] = p[j1]; j0 = j1 } while (j0 != 0)
        }
        val assign = IntArray(n) { -1 }
        for (j in 1..m) if (p[j] > 0) assign[p[j] - 1] = j - 1
        return assign
    }

    /**
     * 返回 IntArray(prev.size)：result[i] 为与 prev[i] 匹配的 cur 索引，-1=该 prev 无匹配。
     * 成本 = 1 - ContinuitySelector.continuity(cur, prev)。
     */
    fun pair(prev: List<Box>, cur: List<Box>): IntArray {
        if (prev.isEmpty() || cur.isEmpty()) return IntArray(prev.size) { -1 }
        val result = IntArray(prev.size) { -1 }
        if (prev.size <= cur.size) {
            val cost = Array(prev.size) { i -> FloatArray(cur.size) { j -> 1f - ContinuitySelector.continuity(cur[j], prev[i]) } }
            val assign = solve(cost)   // assign[i] = j(prev[i] ↔ cur[j])
            for (i in prev.indices) result[i] = assign[i]
        } else {
            // The matrix is transposed when prev is larger so that solve's rule holds. For
            // example, prev 3 and cur 2 gives a 2×3 matrix, leaving one prev at -1.
            val cost = Array(cur.size) { j -> FloatArray(prev.size) { i -> 1f - ContinuitySelector.continuity(cur[j], prev[i]) } }
            val assign = solve(cost)   // assign[j] = i(cur[j] ↔ prev[i])
            for (i in prev.indices) result[i] = -1
            for (j in cur.indices) if (assign[j] >= 0) result[assign[j]] = j
        }
        return result
    }

    private fun boxAt(cx: Float): Box =
        Box(cx - 0.05f, 0.3f, cx + 0.05f, 0.9f, 0.9f)

    /** 自测：交叉场景 Hungarian 锁定正确 + 一对一（不互换）。 */
    fun selfTestPasses(): Boolean {
        val prev = listOf(boxAt(0.20f), boxAt(0.50f), boxAt(0.80f))
        val cur  = listOf(boxAt(0.20f), boxAt(0.50f), boxAt(0.80f))
        val a = pair(prev, cur)
        // 同位置：每个 prev 锁定对应 cur
        if (!a.contentEquals(intArrayOf(0, 1, 2))) return false
        // 交叉：必须保持一对一正确匹配
        val c = pair(listOf(boxAt(0.364f), boxAt(0.444f)), listOf(boxAt(0.393f), boxAt(0.29f)))
        if (!c.contentEquals(intArrayOf(1, 0))) return false
        // 丢失：prev=3,cur=2（中目标丢失）→ 恰一个 -1 且两侧锁定
        val d = pair(listOf(boxAt(0.20f), boxAt(0.50f), boxAt(0.80f)), listOf(boxAt(0.21f), boxAt(0.79f)))
        val minusOnes = d.count { it == -1 }
        if (minusOnes != 1 || d[0] != 0 || d[2] != 1) return false
        // 新出现：prev=2(左右) cur=3(多一个中间) → 左右匹配 cur0/cur2
        val e = pair(listOf(boxAt(0.20f), boxAt(0.80f)), listOf(boxAt(0.19f), boxAt(0.51f), boxAt(0.81f)))
        if (e[0] != 0 || e[1] != 2) return false
        return true
    }
}
