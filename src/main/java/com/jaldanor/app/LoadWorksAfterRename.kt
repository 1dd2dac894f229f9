package com.jaldanor.app

import android.content.Context

// 重命名后重读列表
internal suspend fun loadWorksAfterRename(ctx: Context): List<WorkItem> = WorksStore.list(ctx)
