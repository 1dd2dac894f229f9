/*
 * Validates authorization codes: input is trimmed and lowercase letters are uppercased, then it
 * must be exactly 16 characters from an alphabet without I, O, 0 and 1.
 */
package com.jaldanor.app

/** 授权码格式校验/规整（纯函数） */
object AuthorizationCode {
    /**
     * 规整：去首尾空白（空格、\t、\r、\n、垂直制表、换页）、小写字母转大写。**不**改内部字符。
     */
    fun normalize(raw: String): String = raw.trim { it in " \t\r\n\u000b\u000c" }.map { c ->
        when (c) {
            in 'a'..'z' -> c.uppercaseChar()
            else -> c
        }
    }.joinToString("")

    /** 合法返回 null；否则返回错误文案 */
    fun error(raw: String): String? {
        // Length is checked on the raw input, before trimming.
        if (raw.length > 128) return "授权码过长"
        val n = normalize(raw)
        val ok = Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{16}").matches(n)
        if (!ok) return "授权码格式不正确，请核对后重试"
        return null
    }
}
