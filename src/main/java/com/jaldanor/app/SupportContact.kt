package com.jaldanor.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object SupportContact {
    const val EMAIL = "support@contact.example"
    const val DOUYIN_ACCOUNT = "10000000000"
    const val XIAOHONGSHU_ACCOUNT = "demo_account"

    /**
     * Any failure, including a missing clipboard service, yields false instead of throwing.
     */
    private fun copy(context: Context, label: String, value: String): Boolean = runCatching {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard!!.setPrimaryClip(ClipData.newPlainText(label, value))
    }.isSuccess

    /**
     * platform is both the clip label and the prefix of the message shown.
     */
    fun copyAccount(context: Context, platform: String, account: String): String {
        return if (copy(context, platform, account)) {
            "${platform}账号已复制"
        } else {
            "暂时无法复制，请重试"
        }
    }

    fun copyEmail(context: Context): String {
        return if (copy(context, "技术支持邮箱", EMAIL)) "邮箱已复制" else "暂时无法复制，请重试"
    }
}
