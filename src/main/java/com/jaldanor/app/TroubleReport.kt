/*
 * Builds a plain-text feedback report from the user's symptom tags and note, plus device, version
 * and generation diagnostics. It writes the report to a file in app storage and hands that file to
 * a mail client or the system share chooser. The mutable fields hold the current selection and
 * scene-specific evidence; send reads them as its defaults, so callers set them before calling
 * send and reset them with clear. send decides for each Scene which parts to gather, body
 * assembles them in a fixed order, and subject builds the mail subject. Any failure is logged,
 * turned into a toast message, and reported as false.
 */
package com.jaldanor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * 用户反馈：把结构化诊断信息写成文本附件，经系统分享或邮件发给开发者。
 * 用户只负责勾症状 tag + 留言（可不填），设备/版本等由正文统一内置。
 */
object TroubleReport {

    @Volatile var tags: List<String> = emptyList()
    @Volatile var note: String = ""            // 用户留的文字（可空）
    /**
     * Read only for IMPORT_REJECTED, where its newlines are replaced with spaces so the reason
     * stays on one "拒绝原因" line.
     */
    @Volatile var importReject: String = ""    // 导入被拒原因
    /**
     * Passed unchanged as the extra text in front of the device fields for the PICK scene.
     */
    @Volatile var pickScene: String = ""       // 点名页附带的取证信息

    fun clear() { tags = emptyList(); note = ""; importReject = ""; pickScene = "" }

    enum class Scene { GENERATING, FAILED, RESULT, IMPORT_REJECTED, PICK, GENERAL }

    /** 正文里的场景标题。 */
    private fun sceneTitle(scene: Scene): String = when (scene) {
        Scene.GENERATING      -> "JaldaNor 反馈（生成中）"
        Scene.FAILED          -> "JaldaNor 反馈（生成失败）"
        Scene.RESULT          -> "JaldaNor 反馈（成片效果）"
        Scene.IMPORT_REJECTED -> "JaldaNor 反馈（导入被拒）"
        Scene.PICK            -> "JaldaNor 反馈（点名页）"
        Scene.GENERAL         -> "JaldaNor 反馈（意见反馈）"
    }

    /** 不依赖生成过程的字段：附加信息（可空）+ 包版本、机型、系统版本。 */
    private fun preGenFields(ctx: Context, extra: String): String = buildString {
        // Trailing whitespace is trimmed so the version line follows directly, and whitespace-only
        // extra text is dropped entirely.
        if (extra.trimEnd().isNotEmpty()) appendLine(extra.trimEnd())
        append("包版本: ").append(StallProbe.versionName(ctx))
        append("\n机型: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(" · Android ").append(Build.VERSION.RELEASE)
    }

    /**
     * 反馈正文：`[错误码] → 场景标题 → 用户勾选 / 留言 → 诊断框（字段+摘要）→ [线程栈] → [原始取证]`。
     * GENERAL（意见反馈）不带错误码、摘要、线程栈与原始取证；RESULT 不带线程栈。
     * [savedDiagnostic] 非空时代替由 [field] 与 [summary] 拼出的诊断框。
     */
    fun body(scene: Scene, errorCode: String, tags: List<String>, note: String,
             field: String, stack: String, summary: String,
             raw: String = "", savedDiagnostic: String? = null): String = buildString {
        val isGeneral = scene == Scene.GENERAL
        if (!isGeneral && errorCode.isNotEmpty()) appendLine(errorCode)
        appendLine(sceneTitle(scene))
        if (tags.isNotEmpty()) appendLine("用户勾选: " + tags.joinToString("、"))
        if (note.isNotBlank()) appendLine("用户留言: " + note.trim())
        // For GENERAL the summary and any savedDiagnostic are ignored. For other scenes a non-null
        // savedDiagnostic replaces both field and summary, even when field is non-empty.
        append(if (isGeneral) diagnosticText(field, "") else (savedDiagnostic ?: diagnosticText(field, summary)))
        if (!isGeneral && scene != Scene.RESULT && stack.isNotEmpty()) append("\n===== 线程栈 =====\n").append(stack)
        if (!isGeneral && raw.isNotEmpty()) append("\n\n").append(raw)
    }

    /** 诊断框：字段（前空一行）+ 认人摘要，空的部分略去。 */
    fun diagnosticText(field: String, summary: String): String = buildString {
        // The leading empty appendLine gives the blank line that separates the diagnostic box from
        // the title, tag and note lines above it.
        if (field.trimEnd().isNotEmpty()) appendLine().appendLine(field.trimEnd())
        if (summary.isNotEmpty()) append("\n===== 认人摘要 =====\n").append(summary)
    }

    /** 成功成片的诊断框：按 100% 进度取字段，附认人摘要；不含线程栈与原始取证。 */
    fun successfulDiagnostic(ctx: Context): String =
        diagnosticText(StallProbe.fieldsOnly(100, ctx, true), TrackSummary.text)

    /** 原始取证：解码探针 / 异常事件 / 解码器现场与状态 / 冻结的线程栈。 */
    fun rawEvidence(): String = buildString {
        append("===== 解码取证探针 =====\n").append(DecodeProbe.report)
        append("\n\n===== 异常事件(共 ").append(StallProbe.anomalies).append(" 条) =====\n")
            .append(StallProbe.anomalyText())
        append("\n\n===== 解码器现场(卡住那一刻) =====\n").append(StallProbe.codecDump)
        append("\n\n===== 解码器状态(最后一趟收尾前) =====\n").append(StallProbe.lastCodecDump)
        append("\n\n===== 线程栈(出事那一刻,已冻结) =====\n").append(StallProbe.stallStack)
    }

    /** 邮件主题：首个 tag（没有则用场景名）+ 型号 + 版本，空项略去。 */
    fun subject(scene: Scene, tags: List<String>, model: String, version: String): String {
        // Only the first selected tag is used, so tags ["卡住", "闪退"] give a subject of "JaldaNor 反馈
        // · 卡住 · model · version".
        val tag = tags.firstOrNull() ?: when (scene) {
            Scene.GENERATING -> "生成中"
            Scene.FAILED -> "生成失败"
            Scene.RESULT -> "成片效果"
            Scene.IMPORT_REJECTED -> "导入被拒"
            Scene.PICK -> "点名页"
            Scene.GENERAL -> "意见反馈"
        }
        // Blank parts are dropped, so with no tags and FAILED the subject reads "JaldaNor 反馈 ·
        // 生成失败 · model · version".
        return listOf("JaldaNor 反馈", tag, model, version).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** 诊断信息附件所在的文件。 */
    fun reportFile(ctx: Context) = File(ctx.filesDir, "JaldaNor 诊断信息.txt")

    /** 删除写过的诊断文件，失败忽略。 */
    fun deleteFile(ctx: Context) { runCatching { reportFile(ctx).delete() } }

    /**
     * 写诊断文件并唤起系统分享（发给开发者）。[viaEmail] 时优先定向邮件客户端，
     * 找不到就回退系统选择器。返回是否已交给系统。
     */
    fun send(ctx: Context, scene: Scene, progressPct: Int, viaEmail: Boolean,
             hasFreshRun: Boolean, workId: String? = null,
             selectedTags: List<String> = this.tags, userNote: String = this.note): Boolean {
        return try {
            val isGeneral = scene == Scene.GENERAL
            // 只有本次确有新跑的生成数据时才带生成诊断
            val fresh = !isGeneral && hasFreshRun && StallProbe.hasRun()
            // 意见反馈、导入被拒、点名页：不涉及生成过程
            val isPreGen = isGeneral || scene == Scene.IMPORT_REJECTED || scene == Scene.PICK
            // 成片页无新跑时用作品保存的诊断快照
            val diag = if (scene == Scene.RESULT && !fresh && workId != null)
                WorksStore.diagnostic(ctx, workId) else null
            // An error code is computed from progressPct only for GENERATING and FAILED, and only
            // when fresh run data exists.
            val errorCode = if (scene != Scene.RESULT && !isPreGen && fresh) StallProbe.errorCode(progressPct) else ""
            // GENERAL, IMPORT_REJECTED and PICK get only the version and device fields. The other
            // scenes get StallProbe fields when fresh and otherwise nothing, so a RESULT without a
            // fresh run depends on the saved snapshot in diag.
            val diagnostic = if (isGeneral) preGenFields(ctx, "") else when (scene) {
                Scene.IMPORT_REJECTED -> preGenFields(ctx, if (importReject.isBlank()) "" else "拒绝原因: " + importReject.replace("\n", " "))
                Scene.PICK -> preGenFields(ctx, pickScene)
                else -> if (fresh) StallProbe.fieldsOnly(progressPct, ctx, scene == Scene.RESULT) else ""
            }
            // For GENERATING and FAILED the thread dump is taken even without a fresh run. RESULT
            // and the pre-generation scenes never include one.
            val stack = if (scene != Scene.RESULT && !isPreGen) StallProbe.threadDump() else ""
            val summary = if (!isPreGen && fresh) TrackSummary.text else ""
            // 原始取证：仅诊断包
            val raw = if (isDiagBuild(ctx) && fresh && !isPreGen) rawEvidence() else ""
            val body = body(scene, errorCode, selectedTags, userNote, diagnostic, stack, summary, raw, diag)

            val file = reportFile(ctx)
            // Every report uses the same file name, so each send overwrites the previous report.
            file.writeText(body)
            // getUriForFile throws when no FileProvider with this authority covers filesDir. That
            // exception is handled by the catch below, and send returns false.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
            val subject = subject(scene, selectedTags,
                Build.MANUFACTURER + " " + Build.MODEL, StallProbe.versionName(ctx))
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_EMAIL, arrayOf(ctx.getString(R.string.feedback_email)))
                // Without this grant the receiving app could not open the content URI of the
                // attachment.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (viaEmail) {
                // 只让邮件客户端接；没有邮件客户端就去掉限定，回退选择器。
                send.selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                // If no activity resolves through the mailto selector, the selector is removed and
                // the code falls back to the chooser path.
                if (send.resolveActivity(ctx.packageManager) == null) send.selector = null
            }
            // When a mail client was found, the send intent is started directly; otherwise it is
            // wrapped in a chooser. FLAG_ACTIVITY_NEW_TASK is added on both paths so startActivity
            // can be called with a non-Activity context.
            val chooser = if (viaEmail && send.selector != null) send
                          else Intent.createChooser(send, "发给开发者").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            if (viaEmail && send.selector != null) send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
            true
        } catch (t: Throwable) {
            // 写文件或分享失败：记日志并提示可直接发邮件。
            Log.e("SDBENCH", "反馈发送失败", t)
            // The user-visible message goes through AppState.toastMsg and includes the feedback
            // address, so the user can still send mail by hand.
            AppState.toastMsg = "发送没能打开，可以直接邮件 " + ctx.getString(R.string.feedback_email)
            false
        }
    }
}
