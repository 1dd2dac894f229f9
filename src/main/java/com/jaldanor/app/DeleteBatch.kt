package com.jaldanor.app

import android.content.Context

// 逐个删除 ids，汇总为 BatchDelete.Result
internal suspend fun deleteBatch(ids: List<String>, ctx: Context): BatchDelete.Result =
    BatchDelete.run(ids) { id -> WorksStore.delete(ctx, id) }
