/*
 * Keeps style configs in private shared preferences under an MD5-derived key per video plus one
 * global key. load() takes the per-video string, or the global one if that is absent.
 */
package com.jaldanor.app

import android.content.Context
import android.net.Uri
import java.security.MessageDigest

/** 风格存储 —— 键值存本地：优先 per-视频 → 回落全局默认 */
object StyleStore {
    private const val PREF = "sd_style"
    private const val KEY_GLOBAL = "global"

    // 视频键：Uri 字符串的 MD5 十六进制，前缀 "v_"
    private fun keyOf(uri: Uri?): String? = uri?.toString()
        ?.let { MessageDigest.getInstance("MD5").digest(it.toByteArray()) }
        ?.joinToString("") { "%02x".format(it) }?.let { "v_$it" }

    fun load(ctx: Context, uri: Uri?): StyleConfig {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val s = (keyOf(uri)?.let { p.getString(it, null) })
            ?: p.getString(KEY_GLOBAL, null)
        return StyleConfig.parse(s)
    }

    fun save(ctx: Context, uri: Uri?, cfg: StyleConfig) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val s = cfg.serialize()
        // Every save also overwrites the global entry, so the last saved config becomes the
        // fallback for videos with no entry of their own.
        val ed = p.edit().putString(KEY_GLOBAL, s)
        keyOf(uri)?.let { ed.putString(it, s) }
        ed.apply()
    }
}
