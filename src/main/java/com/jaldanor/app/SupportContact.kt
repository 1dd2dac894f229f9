package com.jaldanor.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

object SupportContact {
    const val EMAIL = "support@contact.example"
    const val DOUYIN_ACCOUNT = "10000000000"
    const val XIAOHONGSHU_ACCOUNT = "demo_account"
    const val WECHAT_ID = "demo_wechat"
    // 交流群入口：复制后到微信里粘贴打开
    const val WECHAT_GROUP_ENTRY = "demo_group"
    val groupFallbackMessage = "没能打开微信，可截图保存二维码，在微信「扫一扫」里从相册选取加入"

    /**
     * A missing clipboard service makes the !! throw, and runCatching turns that or any other
     * exception into false.
     */
    private fun copy(context: Context, label: String, value: String): Boolean = runCatching {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard!!.setPrimaryClip(ClipData.newPlainText(label, value))
    }.isSuccess

    /**
     * platform serves both as the clip label and as the prefix of the success message.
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

    fun copyWeChat(context: Context): String {
        return if (copy(context, "售后微信", WECHAT_ID)) "售后微信号已复制，请到微信添加" else "暂时无法复制，请重试"
    }

    /**
     * Copies the group entry and opens WeChat; false when the copy fails or WeChat can't be
     * started.
     */
    fun openWeChatGroup(context: Context): Boolean =
        copy(context, "交流群入口", WECHAT_GROUP_ENTRY) && runCatching {
            // && short-circuits, so WeChat is started only after a successful copy;
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
}
