/*
 * Feeds AppState's current video URI to DecodeProbe, and is callable only within this file.
 */
package com.jaldanor.app

import android.content.Context

// 对当前视频运行解码探针
private suspend fun runDecodeProbe(ctx: Context) {
    DecodeProbe.run(ctx, AppState.videoUri)
}
