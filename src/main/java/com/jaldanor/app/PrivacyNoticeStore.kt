package com.jaldanor.app

import android.content.Context
import java.io.IOException

/** 隐私提示的选择：同步写入偏好，读不到或值不认识时视为尚未作答（null）。 */
internal class PrivacyNoticeStore(context: Context) {
    private val prefs = context.getSharedPreferences("privacy_notice", Context.MODE_PRIVATE)

    fun read(): NoticeChoice? =
        prefs.getString("choice", null)?.let { name -> NoticeChoice.entries.firstOrNull { it.name == name } }

    /** commit() writes before returning, so a failed write throws and the notice asks again. */
    fun record(choice: NoticeChoice) {
        if (!prefs.edit().putString("choice", choice.name).commit()) throw IOException("privacy choice not saved")
    }
}
