/*
 * Builds save and share result messages from flags; both use one suffix rule, so the free-export
 * count note follows only a successful message.
 */
package com.jaldanor.app

/**
 * 保存/分享按钮的最终反馈文案。
 *
 * 文案：失败→"<动作>失败，请重试"；成功→"<动作>成功"；成功且本次消耗了免费次数且未解锁
 * →附"· 免费导出还剩 N 次"。
 */
object ExportFeedback {
    /**
     * For example, success, consumed, not unlocked and remaining 2 appends the note with 2; any
     * other flag combination appends nothing.
     */
    private fun suffix(success: Boolean, consumed: Boolean, unlocked: Boolean, remaining: Int): String =
        if (success && consumed && !unlocked) " · 免费导出还剩 $remaining 次" else ""

    fun save(success: Boolean, consumed: Boolean, unlocked: Boolean, remaining: Int): String =
        (if (success) "保存成功" else "保存失败，请重试") + suffix(success, consumed, unlocked, remaining)

    /**
     * Here opened serves as the success flag for both the message and its suffix.
     */
    fun share(opened: Boolean, consumed: Boolean, unlocked: Boolean, remaining: Int): String =
        (if (opened) "分享成功" else "分享失败，请重试") + suffix(opened, consumed, unlocked, remaining)
}
