/*
 * Stores each work as a folder under the app's files directory, holding a JSON meta file plus
 * optional cover and video files. list parses every folder and sorts the works newest first,
 * rename rewrites the meta through a temporary file, and delete removes the whole folder.
 */
package com.jaldanor.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * 作品库：每件作品一个文件夹 files/works/<id>/，内含 meta.json（创建时间、效果、自定义名）、
 * 封面 cover.jpg、成片 vertical.mp4 / horizontal.mp4，以及诊断记录（WorkDiagnostic）。
 */
object WorksStore {
    const val META = "meta.json"
    const val COVER = "cover.jpg"
    const val VERTICAL = "vertical.mp4"
    const val HORIZONTAL = "horizontal.mp4"

    fun root(ctx: Context) = File(ctx.filesDir, "works")
    fun dir(ctx: Context, id: String) = File(root(ctx), id)

    /** 新的在前；没有可读 meta 的文件夹（半成品）略过。 */
    fun list(ctx: Context): List<WorkItem> =
        root(ctx).listFiles().orEmpty().mapNotNull { read(it) }.sortedByDescending { it.createdAt }

    private fun read(dir: File): WorkItem? = runCatching {
        // A missing or malformed meta file, or one without createdAt, throws here, so read returns
        // null.
        val meta = JSONObject(File(dir, META).readText())
        // Only a non-empty regular file counts; a missing or zero-length file becomes null.
        fun file(name: String) = File(dir, name).takeIf { it.isFile && it.length() > 0 }
        WorkItem(
            dir.name, dir, meta.getLong("createdAt"), meta.optString("effect"),
            file(COVER), file(VERTICAL), file(HORIZONTAL),
            meta.optString("customName").ifBlank { null },
        )
    }.getOrNull()

    fun delete(ctx: Context, id: String): Boolean {
        val d = dir(ctx, id)
        // An unknown id yields false without touching the disk.
        return d.isDirectory && d.deleteRecursively()
    }

    /** 名称去掉首尾空白后不超过 [WorkNamingPolicy.MAX_GRAPHEMES] 个字符；空名称清除自定义名，卡片改回显示创建时间。 */
    fun rename(ctx: Context, id: String, raw: String): Boolean {
        val name = raw.trim()
        if (WorkNamingPolicy.graphemeCount(name) > WorkNamingPolicy.MAX_GRAPHEMES) return false
        return runCatching {
            val f = File(dir(ctx, id), META)
            val meta = JSONObject(f.readText()).put("customName", name)
            // Writing to a temporary file first means a failed write leaves meta.json unchanged.
            val tmp = File(f.parentFile, "$META.tmp")
            tmp.writeText(meta.toString())
            // A failed rename throws here, and runCatching turns that into false.
            check(tmp.renameTo(f))
            true
        }.getOrDefault(false)
    }

    fun diagnostic(ctx: Context, workId: String): String? = WorkDiagnostic.read(dir(ctx, workId))
}
