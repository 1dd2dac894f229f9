package com.jaldanor.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * 生成一趟的看门狗 + 现场记录：begin/end 包住一趟生成；流水线用 touch/mark 报活，
 * 超过 [ABORT_MS] 没有任何进展就冻结线程栈、记一条异常并置 [aborted]，各解码循环见到即收手（总兜底）。
 * 故障报告、错误码与复制内容都从这里取字段。
 */
object StallProbe {
    /** 无进展多久算卡死（总兜底）。 */
    const val ABORT_MS = 45_000L
    private const val LOG_MAX = 60

    @Volatile var source: Uri? = null
    @Volatile var aborted = false
        private set
    @Volatile var codecsCreated = 0
    /** 抽帧侧 tone-map 请求的结果（"❌未生效…" 表示请求了但解码器没转换）。 */
    @Volatile var tonemapOut = ""
    @Volatile var toneMapDroppedOnHdr = false
    @Volatile var trackInputConverted = false
    /** 卡住那一刻的解码器现场 / 最后一趟收尾前的解码器状态（由解码侧写入）。 */
    @Volatile var codecDump = ""
    @Volatile var lastCodecDump = ""
    /** 出事那一刻冻结的线程栈。 */
    @Volatile var stallStack = ""

    @Volatile private var ran = false
    @Volatile private var startedAt = 0L
    @Volatile private var endedAt = 0L
    @Volatile private var lastTouch = 0L
    @Volatile private var stage = ""
    private val log = ArrayDeque<String>()
    private val anomalyLog = ArrayList<String>()
    private var timer: Timer? = null

    val anomalies: Int get() = synchronized(anomalyLog) { anomalyLog.size }

    /** 新一趟生成：清空上一趟的现场并启动看门狗。 */
    @Synchronized fun begin() {
        timer?.cancel()
        aborted = false; codecsCreated = 0; tonemapOut = ""; toneMapDroppedOnHdr = false
        trackInputConverted = false; codecDump = ""; lastCodecDump = ""; stallStack = ""; stage = ""
        synchronized(log) { log.clear() }
        synchronized(anomalyLog) { anomalyLog.clear() }
        ran = true; startedAt = SystemClock.elapsedRealtime(); endedAt = 0L; lastTouch = startedAt
        timer = fixedRateTimer("stall-probe", daemon = true, period = 1_000L) { check() }
    }

    /** 一趟结束（成功或失败）：停看门狗，现场保留给报告。 */
    @Synchronized fun end() {
        timer?.cancel(); timer = null
        endedAt = SystemClock.elapsedRealtime()
    }

    fun hasRun(): Boolean = ran

    /** 报活：任何一帧进展都算。 */
    fun touch() { lastTouch = SystemClock.elapsedRealtime() }

    /** 进入新阶段：报活并记进最近日志。 */
    fun mark(stage: String) {
        touch()
        this.stage = stage
        addLog(stage)
    }

    private fun addLog(line: String) = synchronized(log) {
        log.addLast("+%.1fs %s".format(elapsedMs() / 1000.0, line))
        while (log.size > LOG_MAX) log.removeFirst()
    }

    private fun elapsedMs(): Long =
        if (startedAt == 0L) 0L else (if (endedAt > 0L) endedAt else SystemClock.elapsedRealtime()) - startedAt

    private fun check() {
        if (aborted || timer == null) return
        val idle = SystemClock.elapsedRealtime() - lastTouch
        if (idle < ABORT_MS) return
        // 冻结出事那一刻的线程栈，再让各循环收手
        stallStack = threadDump()
        anomaly("无进展 ${idle / 1000}s，总兜底中止（阶段: ${stage.ifEmpty { "未开始" }}）")
        aborted = true
    }

    /** 记一条异常事件（也进最近日志）。 */
    fun anomaly(text: String) {
        synchronized(anomalyLog) { anomalyLog.add("+%.1fs %s".format(elapsedMs() / 1000.0, text)) }
        addLog("异常: $text")
    }

    fun anomalyText(): String = synchronized(anomalyLog) {
        if (anomalyLog.isEmpty()) "(无)" else anomalyLog.joinToString("\n")
    }

    /** 错误码：进度百分比 + 卡死/异常标记 + 创建过的解码器数，一行。 */
    fun errorCode(pct: Int): String {
        val kind = when {
            aborted -> "H"      // 卡死兜底
            anomalies > 0 -> "A" // 有异常事件
            else -> "N"
        }
        return "错误码: SD-$kind${pct.coerceIn(0, 100)}-C$codecsCreated"
    }

    /** 诊断字段（不含线程栈与原始取证）；success 时按成片口径。 */
    fun fieldsOnly(pct: Int, ctx: Context, success: Boolean = false): String = buildString {
        append("包版本: ").append(versionName(ctx))
        append("\n机型: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(" · Android ").append(Build.VERSION.RELEASE)
        append("\n结果: ").append(if (success) "成片" else if (aborted) "卡死中止" else "未完成")
        append(" · 进度 ").append(pct).append('%')
        append("\n阶段: ").append(stage.ifEmpty { "(未记)" })
        append("\n耗时: ").append("%.1f".format(elapsedMs() / 1000.0)).append("s")
        append("\n解码器: 创建 ").append(codecsCreated).append(" 个")
        if (tonemapOut.isNotEmpty() || toneMapDroppedOnHdr)
            append("\nHDR: tonemap=").append(tonemapOut.ifEmpty { "-" })
                .append(" 撤请求=").append(toneMapDroppedOnHdr).append(" 已转换=").append(trackInputConverted)
        append("\n异常: ").append(anomalies).append(" 条")
        source?.let { append("\n源: ").append(it.lastPathSegment ?: it.toString()) }
    }

    /** 当前所有线程的栈（主线程与流水线线程在前）。 */
    fun threadDump(): String = buildString {
        val all = Thread.getAllStackTraces().entries
            .sortedBy { (t, _) -> if (t.name == "main") 0 else if (t.isDaemon) 2 else 1 }
        for ((t, stack) in all) {
            if (stack.isEmpty()) continue
            append("\"").append(t.name).append("\" ").append(t.state).append('\n')
            stack.take(24).forEach { append("    at ").append(it).append('\n') }
        }
    }

    /** 复制给开发者的内容：错误码 + 字段 + 最近日志。 */
    fun copyPayload(pct: Int): String = buildString {
        appendLine(errorCode(pct))
        appendLine("阶段: ${stage.ifEmpty { "(未记)" }} · 进度 $pct% · 异常 $anomalies 条")
        append("===== 最近日志 =====\n")
        synchronized(log) { log.forEach { append(it).append('\n') } }
    }

    fun versionName(ctx: Context): String = ctx.getString(R.string.version_name_rt)
}
