package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

// 在视频约 1000ms 处取一帧（尺寸参数 720）
internal suspend fun analyzingBitmap(ctx: Context, uri: Uri): Bitmap? =
    FrameSampler.oneFrameNear(ctx, uri, 1000L, SAMPLE_LONG_SIDE)
