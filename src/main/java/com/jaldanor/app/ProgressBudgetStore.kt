/*
 * Stores the progress budget model's learned corrections in one private SharedPreferences file,
 * and builds a JobSpec from a source video's format table. readJobSpec reads the first video track
 * with MediaExtractor, checks it with isHdrSource, and adds the device's per-frame timing ruler
 * from detectClassMs. saveOnSuccess takes a finished ProgressBudget's measurements, merges them
 * with what load, loadRenderCost and loadTrackCost return, and writes everything in a single
 * editor apply. Both cost-table loaders return empty tables when CorrPolicy.isUsable rejects the
 * stored record, so render and track costs are used only alongside a usable correction record.
 */
package com.jaldanor.app

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * 进度预算模型跨会话持久化 + JobSpec 构造。
 *
 * CorrRecord 落盘 SharedPreferences(键 eta_corr_*):三支路校正 + 定标版本 + 定标时设备档;
 * 另有渲染代价表(eta_rms_*)、阶段级校正(eta_pcorr_*)、追踪代价表(eta_tpass_*)。
 */
object ProgressBudgetStore {

    /**
     * Every key in this object lives in this one private file; the eta_rms_, eta_pcorr_ and
     * eta_tpass_ prefixes are built at call time rather than declared as constants.
     */
    private const val PREFS = "sd_track"
    private const val K_INFER = "eta_corr_infer"
    private const val K_AUDIO = "eta_corr_audio"
    private const val K_N = "eta_corr_n"
    private const val K_APPVER = "eta_corr_appver"
    private const val K_DETCLS = "eta_corr_detclass"
    private const val K_TABVER = "eta_corr_tabver"
    /** 推理阶段墙钟标尺 D(ms/帧/人)。 */
    private const val K_DETECT_CLASS = "detect_class_ms"
    /** 找不到任何实测 → 用这个保守值。 */
    private const val DETECT_CLASS_FALLBACK = 800L

    /** 各输出档的渲染校正 key。 */
    private fun renderKey(mode: OutMode): String = when (mode) {
        // Each output mode has its own render correction key, so load and saveOnSuccess touch only
        // the render value of the mode passed in, while the infer and audio corrections are shared
        // across modes.
        OutMode.VERTICAL -> "eta_corr_render_v"
        OutMode.LANDSCAPE -> "eta_corr_render_h"
        OutMode.BOTH -> "eta_corr_render_b"
    }

    /** 渲染阶段代价表 key = "eta_rms_" + RenderCostTable.key,值为 ms/帧。 */
    private fun renderMsKey(vertical: Boolean, nSubject: Int): String =
        "eta_rms_" + RenderCostTable.key(vertical, nSubject)

    /**
     * 该机推理阶段墙钟标尺 D(ms/帧/人):本机有落盘实测 → 读实测;
     * 否则给 [DETECT_CLASS_FALLBACK] 保守种子。
     */
    fun detectClassMs(ctx: Context): Long {
        // The default 0 means never measured; any stored value that is not positive also falls
        // back to the 800 seed.
        val measured = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(K_DETECT_CLASS, 0L)
        return if (measured > 0) measured else DETECT_CLASS_FALLBACK
    }

    /**
     * 读本次源视频元信息(MediaExtractor,只读格式表,不解码)+ 设备档标尺 D → JobSpec。
     * 读不出视频元信息 → null(本次不给预算模型)。
     */
    fun readJobSpec(ctx: Context, uri: Uri, nSubject: Int, effect: String?): JobSpec? {
        // Any other effect value, including null, is treated as VERTICAL.
        val mode = when (effect) {
            "both" -> OutMode.BOTH
            "horizontal" -> OutMode.LANDSCAPE
            else -> OutMode.VERTICAL
        }
        val ex = MediaExtractor()
        return try {
            // When openFileDescriptor returns null, the extractor opens the Uri directly; use
            // closes the descriptor when the block ends.
            ctx.contentResolver.openFileDescriptor(uri, "r").use { pfd ->
                if (pfd != null) ex.setDataSource(pfd.fileDescriptor) else ex.setDataSource(ctx, uri, null)
            }
            // HDR 感知: 源是 HDR → 解码按 HDR 档计价;查不到就按 SDR 算。
            // 只看第一条视频轨的格式表。
            var durUs = 0L; var fps = 0; var srcMaxSide = 0; var hdr = false
            // Tracks whose mime does not start with video/ are skipped, and the loop stops at the
            // first video track, so any later video tracks are ignored.
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("video/") != true) continue
                // Missing duration, frame rate or size keys leave their values at zero, and the
                // code after the loop handles those cases.
                durUs = if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0L
                fps = if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) f.getInteger(MediaFormat.KEY_FRAME_RATE) else 0
                if (f.containsKey(MediaFormat.KEY_WIDTH) && f.containsKey(MediaFormat.KEY_HEIGHT))
                    srcMaxSide = maxOf(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT))
                hdr = isHdrSource(f)
                break
            }
            // A zero duration gives null. For example, durUs 12_345_678 becomes durMs 12345; fps 0
            // becomes 30; and nSubject 0 is raised to 1.
            if (durUs <= 0) null else {
                if (hdr) Log.i("SDBENCH",
                    "ETA: HDR 源(长边 $srcMaxSide) → 解码代价按 HDR 档算")
                JobSpec(
                    durMs = durUs / 1000,
                    srcFps = if (fps > 0) fps else 30,
                    detectClassMs = detectClassMs(ctx),
                    nSubject = nSubject.coerceAtLeast(1),
                    mode = mode,
                    isHdr = hdr,
                    srcLongSide = srcMaxSide
                )
            }
        } catch (e: Exception) {
            // Any exception while opening the source or reading the formats gives null, and
            // finally still releases the extractor.
            Log.w("SDBENCH", "ETA: 读不出视频元信息,本次不给预算模型 ${e.javaClass.simpleName}")
            null
        } finally {
            ex.release()
        }
    }

    /**
     * 源是否 HDR: mime 为 video/dolby-vision 必 HDR;否则(API 31+)看 color-transfer ∈ {ST2084(PQ), HLG},
     * 或 HEVC/AV1 的 profile ∈ {0x2, 0x1000, 0x2000} 且 color-standard 为 BT.2020 或未填。
     */
    fun isHdrSource(f: MediaFormat): Boolean {
        val mime = f.getString(MediaFormat.KEY_MIME) ?: return false
        if (mime.equals("video/dolby-vision", ignoreCase = true)) return true
        // Below API 31, only the dolby-vision mime counts as HDR.
        if (Build.VERSION.SDK_INT < 31) return false   // 老机恒按 SDR
        // An absent color-transfer key reads as 0, which matches neither ST2084 nor HLG, so the
        // check falls through to the profile test.
        val ct = if (f.containsKey("color-transfer")) f.getInteger("color-transfer") else 0
        if (ct == MediaFormat.COLOR_TRANSFER_ST2084 || ct == MediaFormat.COLOR_TRANSFER_HLG) return true
        // Main10 家族 profile 且 BT.2020 → 视同 HDR。
        val prof = if (f.containsKey("profile")) f.getInteger("profile") else 0
        val main10Profile = (mime == MediaFormat.MIMETYPE_VIDEO_HEVC || mime == MediaFormat.MIMETYPE_VIDEO_AV1) &&
            (prof == 0x2 || prof == 0x1000 || prof == 0x2000)   // HEVC/AV1 Main10 / HDR10 / HDR10+
        val std = if (f.containsKey(MediaFormat.KEY_COLOR_STANDARD))
            // An absent standard reads as -1, and std <= 0 treats both -1 and 0 as unfilled. For
            // example, HEVC with profile 0x1000 and no standard counts as HDR, but the same stream
            // tagged BT.709 does not.
            f.getInteger(MediaFormat.KEY_COLOR_STANDARD) else -1
        return main10Profile && (std <= 0 /* 标准未填但 Main10 profile → 当 HDR 算(保守)*/ ||
            std == MediaFormat.COLOR_STANDARD_BT2020)
    }

    /** 本机已存校正档;从未存过 → null。 */
    fun load(ctx: Context, mode: OutMode = OutMode.VERTICAL): CorrRecord? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The infer key alone marks whether a record was ever saved. Missing fields take defaults:
        // corrections 1.0, n 0, versions and detClassMs -1.
        if (!p.contains(K_INFER)) return null
        // 阶段级校正(NEVER_LEARN 中的阶段不读)。
        val phase = LinkedHashMap<String, Double>()
        // Only phases with a stored key get an entry, and the LinkedHashMap keeps them in
        // Phase.ORDER order.
        for (ph in Phase.ORDER) {
            if (ph in CorrPolicy.NEVER_LEARN) continue
            val k = "eta_pcorr_" + ph.name
            if (p.contains(k)) phase[ph.name] = p.getFloat(k, 1f).toDouble()
        }
        return CorrRecord(
            corr = FamilyCorr(
                infer = p.getFloat(K_INFER, 1f).toDouble(),
                audio = p.getFloat(K_AUDIO, 1f).toDouble(),
                render = p.getFloat(renderKey(mode), 1f).toDouble()
            ),
            phaseCorr = phase,
            n = p.getInt(K_N, 0),
            appVer = p.getInt(K_APPVER, -1),
            detClassMs = p.getLong(K_DETCLS, -1L),
            tableVer = p.getInt(K_TABVER, -1)
        )
    }

    /** 本机渲染阶段代价表;从未实测过的档不入表。 */
    fun loadRenderCost(ctx: Context): RenderCostTable {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 校正档不可用(版本不符 / 设备墙钟标尺变了) → 渲染实测同步作废,返回空表。
        if (!CorrPolicy.isUsable(load(ctx), 16, detectClassMs(ctx))) {
            return RenderCostTable()
        }
        val msPerFrame = LinkedHashMap<String, Double>()
        // Exactly four keys are read: vertical true and false, each with subject counts 1 and 2.
        // Values that are not positive are left out of the table.
        for (vertical in listOf(true, false)) for (n in 1..2) {
            val k = renderMsKey(vertical, n)
            val v = p.getFloat(k, 0f)
            if (v > 0f) msPerFrame[RenderCostTable.key(vertical, n)] = v.toDouble()
        }
        return RenderCostTable(msPerFrame)
    }

    /**
     * 落盘支路校正 + 渲染代价表 + 追踪代价表(本次任一有实测即落)。
     * 一个实测都没有 → 不落表。
     */
    fun saveOnSuccess(
        ctx: Context,
        budget: ProgressBudget,
        mode: OutMode = OutMode.VERTICAL,
        renderRoundMs: List<Long> = emptyList(),
        comboOk: Boolean = false
    ) {
        val famMeasured = budget.famCorrMeasured()
        val renderMeasured = RenderCostPolicy.measure(
            budget.spec, renderRoundMs, budget.phaseActualMs(Phase.RENDER), comboOk)
        val trackMeasured = TrackCostPolicy.measure(
            budget.spec, budget.phaseActualMs(Phase.TRACK), budget.spec.passCostSec())
        // If nothing was measured in this run, the method returns early and the preferences are
        // left untouched.
        if (famMeasured.isEmpty() && renderMeasured.isEmpty() && trackMeasured.isEmpty()) return
        val detectClassMs = detectClassMs(ctx)
        // The merge starts from the record stored for this mode; phase corrections measured in
        // this run are passed in separately.
        val table = CorrPolicy.merge(load(ctx, mode), famMeasured, 16, detectClassMs,
            phaseMeasured = budget.phaseCorrMeasured())
        // loadRenderCost applies the isUsable gate first, so a rejected record makes this merge
        // start from an empty table.
        val renderCost = RenderCostPolicy.merge(loadRenderCost(ctx), renderMeasured)
        // All writes share one editor and are committed by a single apply, so readers in this
        // process see the new values together.
        val editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putFloat(K_INFER, table.corr.infer.toFloat())
            .putFloat(K_AUDIO, table.corr.audio.toFloat())
            .putFloat(renderKey(mode), table.corr.render.toFloat())
            .putInt(K_N, table.n)
            .putInt(K_APPVER, table.appVer)
            .putLong(K_DETCLS, table.detClassMs)
            .putInt(K_TABVER, table.tableVer)
        // Entries are only added or overwritten here; keys already stored but absent from the
        // merged table stay as they were.
        renderCost.msPerFrame.forEach { (k, v) -> editor.putFloat("eta_rms_" + k, v.toFloat()) }
        table.phaseCorr.forEach { (name, v) -> editor.putFloat("eta_pcorr_" + name, v.toFloat()) }
        // The track table is read before apply runs, so the merge sees the values stored before
        // this run.
        val trackCost = TrackCostPolicy.merge(loadTrackCost(ctx), trackMeasured)
        trackCost.passes.forEach { (k, v) -> editor.putFloat("eta_tpass_" + k, v.toFloat()) }
        editor.apply()
        Log.i("SDBENCH", "ETA_CORR 存档 n=${table.n}" +
            " 推理=%.2f 音频=%.2f 渲染=%.2f (本次实测 %s)".format(
                table.corr.infer, table.corr.audio, table.corr.render,
                famMeasured.entries.joinToString { "${it.key}=%.2f".format(it.value) }))
        if (renderMeasured.isNotEmpty()) Log.i("SDBENCH",
            "ETA_RCOST 本次实测 %s ⇒ 存档 %s".format(
                renderMeasured.entries.joinToString { "${it.key}=%.1fms/帧".format(it.value) },
                renderCost.msPerFrame.entries.joinToString { "${it.key}=%.1f".format(it.value) }))
        if (trackMeasured.isNotEmpty()) Log.i("SDBENCH",
            "ETA_TPASS 本次实测 %s ⇒ 存档 %s".format(
                trackMeasured.entries.joinToString { "${it.key}=%.2f趟".format(it.value) },
                trackCost.passes.entries.joinToString { "${it.key}=%.2f".format(it.value) }))
    }

    /**
     * 追踪阶段代价表: 校正档不可用(版本不符 / 推理标尺变了) → 返回空表。
     */
    fun loadTrackCost(ctx: Context): TrackCostTable {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This uses the same usability gate as loadRenderCost.
        if (!CorrPolicy.isUsable(load(ctx), 16, detectClassMs(ctx))) {
            return TrackCostTable()
        }
        val out = LinkedHashMap<String, Double>()
        // This walks the four combinations of slowSampling and subject counts 1 to 2. It checks
        // with contains, so a stored 0 is kept here, whereas loadRenderCost drops values that are
        // not positive.
        listOf(true, false).forEach { slowSampling -> (1..2).forEach { n ->
            val k = TrackCostTable.key(slowSampling, n)
            if (p.contains("eta_tpass_" + k)) {
                out[k] = p.getFloat("eta_tpass_" + k, 0f).toDouble()
            }
        } }
        return TrackCostTable(out)
    }
}
