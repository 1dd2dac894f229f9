package com.jaldanor.app

import androidx.compose.runtime.MutableState

/**
 * 导入后最先做“这条视频能不能解码”的判断。
 * 打不开的片子在这里直接拦下，不进编辑页；
 * 能打开再进编辑。
 */
suspend fun checkImportedVideo(
    showTrim: Boolean,
    ctx: android.content.Context,
    src: android.net.Uri,
    nav: androidx.navigation.NavController,
    checking: MutableState<Boolean>,
    err: MutableState<String?>,
    selStart: MutableState<Long>,
    selEnd: MutableState<Long>,
    durMs: MutableState<Long>,
) {
    val failReason = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        com.jaldanor.app.checkDecodable(ctx, src)
    }
    if (failReason != null) {
        checking.value = false
        err.value = failReason
        // 导入就拒收——也落进排障报告
        TroubleReport.importReject = failReason
        return
    }
    // Without the trim screen, or with the full range selected, the source goes on untrimmed.
    if (!showTrim || !TrimLogic.isTrimmed(selStart.value, selEnd.value, durMs.value)) {
        AppState.videoUri = src; checking.value = false; nav.navigate("effect"); return
    }
    val trimDir = java.io.File(ctx.cacheDir, "trim")
    val out = java.io.File(trimDir, "trimmed_${System.currentTimeMillis()}.mp4")
    val ok = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Earlier trim outputs are removed first; listFiles gives null if the folder does not
        // exist yet.
        trimDir.listFiles()?.forEach { it.delete() }
        ClipTrimmer.trim(ctx, src, selStart.value, selEnd.value, out)
    }
    if (ok) AppState.videoUri = android.net.Uri.fromFile(out)
    else {
        AppState.videoUri = src
        AppState.toastMsg = "裁剪没成功，已按完整视频继续"
    }
    checking.value = false; nav.navigate("effect")
}
