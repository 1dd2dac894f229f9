package com.jaldanor.app

import android.content.Context

// 重命名作品，返回是否保存成功
internal suspend fun renameWork(
    ctx: Context,
    target: WorkItem,
    raw: String
): Boolean = WorksStore.rename(ctx, target.id, raw)
