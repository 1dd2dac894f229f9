/*
 * Checks an imported video for decodability on the IO dispatcher before opening the editor. A
 * failure message clears checking, shows the error and stays put. Otherwise the original or a
 * trimmed copy goes into AppState.videoUri, then navigation goes to "effect".
 */
package com.jaldanor.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导入后最先做“这条视频能不能解码”的判断。
 * 打不开的片子在这里直接拦下，不进编辑页；
 * 能打开再进编辑。
 */
suspend fun checkImportedVideo(
    showTrim: Boolean,
    ctx: Context,
    src: Uri,
    nav: NavController,
    checking: MutableState<Boolean>,
    err: MutableState<String?>,
    selStart: MutableState<Long>,
    selEnd: MutableState<Long>,
    durMs: MutableState<Long>,
) {
    val failReason = withContext(Dispatchers.IO) {
        checkDecodable(ctx, src)
    }
    // A non-null result from checkDecodable is the reason for rejection, so no URI is stored.
    if (failReason != null) {
        checking.value = false
        err.value = failReason
        // 导入就拒收——也落进排障报告
        TroubleReport.importReject = failReason
        return
    }
    // When trimming is hidden or the selection is untrimmed, the source is used unchanged.
    if (!showTrim || !TrimLogic.isTrimmed(selStart.value, selEnd.value, durMs.value)) {
        AppState.videoUri = src; checking.value = false; nav.navigate("effect"); return
    }
    val trimDir = File(ctx.cacheDir, "trim")
    val out = File(trimDir, "trimmed_${System.currentTimeMillis()}.mp4")
    val ok = withContext(Dispatchers.IO) {
        // This clears earlier trim outputs before writing; listFiles returns null if the directory
        // is missing.
        trimDir.listFiles()?.forEach { it.delete() }
        ClipTrimmer.trim(ctx, src, selStart.value, selEnd.value, out)
    }
    if (ok) AppState.videoUri = Uri.fromFile(out)
    else {
        AppState.videoUri = src
        AppState.toastMsg = "裁剪没成功，已按完整视频继续"
    }
    checking.value = false; nav.navigate("effect")
}
