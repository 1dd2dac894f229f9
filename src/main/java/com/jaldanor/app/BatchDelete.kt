package com.jaldanor.app

/**
 * 批量删除 orchestration（纯逻辑）。
 *
 * 每条的成功/失败计数纳入返回值，UI 通过 Toast 反映结果。
 *
 * 单条允许失败而不阻塞其他条；异常吞掉并计入失败计数。
 */
object BatchDelete {

    /** 一次批量删除操作的结果。 */
    data class Result(
        /** 成功删除（lambda 返回 true）的项数。 */
        val okCount: Int,
        /** 提交给底层 deleteOne 的项数。 */
        val total: Int,
    ) {
        /** 失败项数 = total - okCount，最小为 0。 */
        val failed: Int get() = (total - okCount).coerceAtLeast(0)
    }

    /**
     * 顺序执行删除。逐条 try/catch，单条抛错不影响下一条。**不会**冒泡异常。
     *
     * @param ids       待删 ID 列表
     * @param deleteOne 单条删除函数，true = 成功；false / 抛错 = 失败
     */
    fun run(ids: List<String>, deleteOne: (String) -> Boolean): Result {
        var ok = 0
        for (id in ids) {
            val done = try {
                deleteOne(id)
            } catch (_: Throwable) {
                // 抛错归入失败。
                false
            }
            if (done) ok++
        }
        // total counts every id, duplicates included, so failed covers both false returns and
        // exceptions.
        return Result(okCount = ok, total = ids.size)
    }

    /**
     * Toast 文案总汇。
     */
    fun toast(r: Result): String = when {
        // Must come first: with no items failed is also 0, so the next branch would report 已删除 0
        // 项.
        r.total == 0 -> "没有选中要删除的作品"
        r.failed == 0 -> "已删除 ${r.okCount} 项"
        r.okCount == 0 -> "删除失败，请重试"
        else -> "已删除 ${r.okCount} 项，${r.failed} 项失败"
    }
}
