package com.jaldanor.app

import android.content.Context

// 删除后重读列表（同样切到 IO 跑）
internal suspend fun loadWorksAfterDelete(ctx: Context): List<WorkItem> = WorksStore.list(ctx)
