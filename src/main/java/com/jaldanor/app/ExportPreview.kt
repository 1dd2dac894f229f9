/*
 * Runs saveAndFinishExport on the IO dispatcher and turns its saved/counted result, unlock state
 * and remaining quota into a toast. The finally block passes the permit to quota.finish, refreshes
 * quota and clears the exporting flag even when saving throws or is cancelled.
 */
package com.jaldanor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPreview(
    commercial: CommercialStore,
    permit: ExportQuota.Permit,
    ctx: Context,
    path: String,
    exporting: MutableState<Boolean>,
) {
    try {
        val (saved, counted) = withContext(Dispatchers.IO) {
            saveAndFinishExport(ctx, path, commercial, permit)
        }
        commercial.refreshQuota()
        AppState.toastMsg = ExportFeedback.save(
            saved,
            counted,
            commercial.unlocked,
            commercial.remaining,
        )
    } finally {
        // Runs on every path, after the success branch's own quota refresh.
        commercial.quota.finish(permit, false)
        commercial.refreshQuota()
        exporting.value = false
    }
}
