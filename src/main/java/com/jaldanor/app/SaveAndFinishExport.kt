/*
 * Copies a finished video file into the shared MediaStore video collection, then reports the
 * outcome to the commercial store's export accounting. saveToGallery turns every failure into
 * false instead of throwing, so finishExport is reached whether or not the copy succeeded.
 */
package com.jaldanor.app

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/** 保存到相册并完成导出计数。返回 (saved, counted)。 */
suspend fun saveAndFinishExport(
    ctx: Context, finalPath: String,
    commercial: CommercialStore, permit: ExportQuota.Permit
): Pair<Boolean, Boolean> {
    val saved = saveToGallery(ctx, finalPath)
    val counted = commercial.finishExport(permit, saved)
    return saved to counted
}

/** 把成片拷进系统相册（MediaStore 视频，Movies/JaldaNor），返回是否保存成功。 */
fun saveToGallery(ctx: Context, path: String): Boolean = runCatching {
    val src = java.io.File(path)
    // A missing or empty file fails here, before any MediaStore row exists, and the function
    // returns false.
    require(src.isFile && src.length() > 0)
    val resolver = ctx.contentResolver
    val values = android.content.ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, "JaldaNor_${System.currentTimeMillis()}.mp4")
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        // RELATIVE_PATH and IS_PENDING are only set from Android Q on. Older versions insert
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/JaldaNor")
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
    }
    // A null insert throws through !! and ends in false, with no row to remove.
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
    try {
        resolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
        // 写完才对相册可见
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            resolver.update(uri, android.content.ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
    } catch (t: Throwable) {
        // The partly written row is deleted before rethrowing. runCatching then reports false.
        resolver.delete(uri, null, null); throw t
    }
    true
}.getOrDefault(false)
