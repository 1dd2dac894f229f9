package com.jaldanor.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// 选帧；开始扫描时把 scanning 置为 true
internal suspend fun pickFrame(
    ctx: Context,
    uri: Uri,
    scanning: MutableState<Boolean>
): FramePicker.PickResult? = FramePicker.choose(ctx, uri) { scanning.value = true }
