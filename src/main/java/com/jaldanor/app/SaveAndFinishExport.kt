package com.jaldanor.app

import android.content.Context

/** 保存到相册并完成导出计数。返回 (saved, counted)。 */
suspend fun saveAndFinishExport(
    ctx: Context, finalPath: String,
    commercial: CommercialStore, permit: ExportQuota.Permit
): Pair<Boolean, Boolean> {
    val saved = saveToGallery(ctx, finalPath)
    // The save result is passed on, so a failed save is reported to the quota too.
    val counted = commercial.finishExport(permit, saved)
    return saved to counted
}
