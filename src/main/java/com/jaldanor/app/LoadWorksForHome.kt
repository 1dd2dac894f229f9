package com.jaldanor.app

import android.content.Context

// 读取作品列表
internal suspend fun loadWorksForHome(ctx: Context): List<WorkItem> = WorksStore.list(ctx)
