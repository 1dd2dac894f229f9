/*
 * Batch-deletes the chosen works on IO, reloads the list, then writes the new list, a result toast
 * and a cleared selection back to the shared state holders.
 */
package com.jaldanor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 上批量删除并重读作品列表，然后刷新列表、提示结果并退出选择模式
internal suspend fun deleteSelected(
    ids: List<String>,
    ctx: Context,
    works: MutableState<List<WorkItem>>,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>
) {
    val r = withContext(Dispatchers.IO) { deleteBatch(ids, ctx) }
    // The reload runs only after the batch returns, so deleted works are already gone.
    val next = withContext(Dispatchers.IO) { loadWorksAfterDelete(ctx) }
    works.value = next
    AppState.toastMsg = BatchDelete.toast(r)
    // 退出选择模式
    selectMode.value = false
    selected.value = emptySet()
}
