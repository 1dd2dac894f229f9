/*
 * Holds the fixed membership text and turns activation failures into messages users can read.
 */
package com.jaldanor.app

import java.io.IOException

object MembershipCopy {
    const val PRICE = "首发优惠价 ¥38　原价 ¥58"
    const val RIGHTS = "一次买断，永久使用 · 一码一机 · 无需账号"
    const val PURCHASE_INSTRUCTIONS = "在闲鱼或小红书下单后，将收到的授权码填在这里。请保留订单和授权码。"

    fun rules(): String = "免费导出 8 次。同一作品的保存、分享和横竖版本只计一次；分享面板打开即计次，取消不返还。"

    /**
     * Server rejections are matched by their errorCode, and unknown codes fall back to a generic
     * service message. IOException means a network message, and any other Throwable gets a generic
     * retry message.
     */
    fun activationError(error: Throwable): String = when (error) {
        is ActivationRejected -> when (error.errorCode) {
            "invalid_code" -> "授权码无效"
            "inactive_code" -> "授权码已停用"
            "bound_to_other_device" -> "该授权码已被绑定过"
            "rate_limited" -> "服务繁忙，请稍后重试"
            "invalid_request" -> "无法完成本机验证，请稍后重试"
            else -> "服务异常，请稍后重试"
        }
        is IOException -> "网络异常，请检查后重试"
        else -> "授权验证失败，请重试"
    }
}
