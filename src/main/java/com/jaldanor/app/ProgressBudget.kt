/*
 * Estimates how many seconds each job phase should take from the job parameters, then turns phase
 * timestamps into an overall progress fraction and a remaining-time estimate. The constructor
 * builds the uncorrected budget (baseSec) and freezes a corrected copy (frozenSec); refine later
 * rewrites only baseSec. enter, report and finish fill the shared timing maps and only move
 * forward through Phase.ORDER. progress weights frozenSec by each phase's intra ratio, while
 * remainMs uses baseSec with measured or live corrections.
 */
package com.jaldanor.app

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.pow
import com.jaldanor.app.ProgressBudgetSpec as PBSpec

/**
 * 按当前作业参数预估各阶段耗时,给出进度与剩余时间。
 *
 * [currentPhase] 供 UI 显示阶段名。
 */
class ProgressBudget(
    val spec: JobSpec,
    initialCorr: FamilyCorr = FamilyCorr.NEUTRAL,
    private val trackCost: TrackCostTable = TrackCostTable(),
    private val phaseCorr: Map<String, Double> = emptyMap(),
) {
    /**
     * Set by enter and cleared to null by finish, which also stops famCorrLive from learning.
     */
    @Volatile var currentPhase: Phase? = null
        private set
    /**
     * Once true, intraRatio returns 1 for every phase and remainMs returns 0.
     */
    @Volatile private var finished = false

    /** recompute 使用的 detect 帧数: 缺省为估算值, refine 后为实测值。 */
    private var knownDetectFrames: Double

    /**
     * Rebuilt in place by every recomputeBase call, in Phase.ORDER insertion order.
     */
    private val baseSec = LinkedHashMap<Phase, Double>()     // 校正前预算(= phaseCorrMeasured 分母)
    // 起调时冻结的校正后预算; refine 不改动。
    private val frozenSec = LinkedHashMap<Phase, Double>()
    /**
     * Read by corrOf and as the last fallback of the EMA seed in famCorrLive.
     */
    private var corr: FamilyCorr = initialCorr
    // 已进入的 phase -> 进入时刻。
    private val enteredAt = ConcurrentHashMap<Phase, Long>()
    // 已完成 phase -> 实测耗时 ms。
    private val actualMs = ConcurrentHashMap<Phase, Long>()
    // phase -> 段内进度 [0,1]。
    private val intra = ConcurrentHashMap<Phase, Float>()
    // 从未进入即被指针越过的 phase。
    private val skipped = ConcurrentHashMap.newKeySet<Phase>()

    // 推进指针: 已进入 phase 里下标最大者。
    @Volatile private var furthestIdx = -1
    // 最近一次 refine 传入的帧数: 只传部分参数时其余保持不变。
    private var knownReidFrames: Double? = null
    private var knownMaskFrames: Double? = null
    // remainMs 缓存: 同一时刻重复调用返回同值, 并限制上升幅度。
    private var lastRemainMs: Long = -1L
    /**
     * MIN_VALUE ensures the first remainMs call never hits the cache.
     */
    private var lastRemainNowMs: Long = Long.MIN_VALUE
    // live 校正的 EMA 平滑状态 [family -> 平滑后校正]。
    private val liveSmoothed = LinkedHashMap<Family, Double>()

    /**
     * recomputeBase must run before frozenSec is filled, because frozen values are read from
     * baseSec.
     */
    init {
        // Example: durMs=60000, detectClassMs=200 gives sampleMs=max(250,150)=250, maxSamples=242,
        // estimate=min(242,241)=241.
        knownDetectFrames = PBSpec.estimateDetectFrames(spec.durMs, spec.detectClassMs).toDouble()
        recomputeBase(knownDetectFrames, null, null)
        Phase.ORDER.forEach { p ->
            frozenSec[p] = (baseSec[p] ?: 0.0) * corrOf(p)
        }
        // TRACK 冻结预算按 full-infer + 解码兜底计算。
        frozenSec[Phase.TRACK] =
            trackFallbackSec() * corrOf(Phase.TRACK)
    }

    // per-phase 校正优先, 否则用 family 校正。
    fun corrOf(p: Phase): Double = phaseCorr[p.name] ?: corr.get(p.family)

    // 设备 class 缩放: INFER 正比; AUDIO 指数; RENDER 常数。
    private fun deviceScale(f: Family): Double = when (f) {
        // Linear: detectClassMs=400 gives 2.0.
        Family.INFER -> spec.detectClassMs / PBSpec.BASE_DETECT_CLASS_MS
        // Sub-linear: 2.0 raised to 0.4 gives about 1.32.
        Family.AUDIO -> (spec.detectClassMs / PBSpec.BASE_DETECT_CLASS_MS).pow(PBSpec.AUDIO_DEV_EXP)
        Family.RENDER -> 1.0
    }

    // 单一公式: base = 工作量 x 设备缩放 + 解码遍数 x 单遍解码成本。
    private fun recomputeBase(
        nDet: Double,
        reidFrames: Double?,
        maskFrames: Double?,
    ) {
        // Zero or negative subject counts are treated as one.
        val nSub = spec.nSubject.coerceAtLeast(1)
        // Without a measured count, 0.69 of the detect frames is assumed; 241 detect frames gives
        // 166.29.
        val rFrames = reidFrames ?: (PBSpec.REID_COVERAGE * nDet)
        // Render work scales with output frames: seconds × fps × encode streams.
        val nSeg = spec.durSec * spec.srcFps * (spec.encStreams.toDouble())
        val work = mapOf(
            Phase.DETECT to nDet * PBSpec.K_DET,
            Phase.REID to rFrames * PBSpec.K_REID * nSub,
            Phase.TRACK to spec.durSec * PBSpec.K_TRACK * nSub,
            Phase.AUDIO_FADE to spec.durSec * PBSpec.K_AUDIO,
            Phase.BEAT to if (spec.hasVertical) minOf(spec.durSec, 52.0) * PBSpec.K_BEAT else 0.0,
            Phase.MASK to if (spec.hasVertical) spec.durSec * PBSpec.K_MASK * nSub else 0.0,
            Phase.RENDER to nSeg * PBSpec.K_RENDER,
        )
        val p = spec.passCostSec()
        baseSec.clear()
        // 有 TRACK 成本表时直接按表值 x 单遍解码成本。
        val pureTrackInfer = trackCost.get(spec.slowSampling, nSub)?.let { it * p }
        Phase.ORDER.forEach { q ->
            val dev = if (q == Phase.MASK) {
                (spec.detectClassMs / PBSpec.BASE_DETECT_CLASS_MS).pow(PBSpec.MASK_DEV_EXP)
            } else {
                deviceScale(q.family)
            }
            // A table hit replaces both work and device scaling for TRACK.
            this.baseSec[q] = if (q == Phase.TRACK && pureTrackInfer != null) {
                pureTrackInfer
            } else {
                val scaled = (work[q] ?: 0.0) * dev
                // Example: DETECT with 241 frames and scale 1 gives 1 × p + 24.17 seconds.
                decodePasses(q) * p + scaled
            }
        }
    }

    /** full-infer Track cost under device scaling. */
    private fun trackFallbackSec(): Double {
        // Example: 60 s, two subjects, scale 1 gives 2.4 s plus the TRACK decode passes × pass
        // cost.
        val nSub = spec.nSubject.coerceAtLeast(1)
        return spec.durSec * PBSpec.K_TRACK * nSub * deviceScale(Family.INFER) +
            decodePasses(Phase.TRACK) * spec.passCostSec()
    }

    // 各 phase 的源视频解码遍数。
    private fun decodePasses(p: Phase): Double = when (p) {
        Phase.DETECT -> 1.0
        Phase.REID -> spec.nSubject.coerceAtLeast(1).toDouble()
        Phase.TRACK -> {
            val nSub = spec.nSubject.coerceAtLeast(1)
            // Slow sampling uses 2 passes for one subject and 5 otherwise; otherwise nSub-1
            // passes, floored at 1, so three subjects give 2.
            max(1.0, if (spec.slowSampling) (if (nSub == 1) 2.0 else 5.0) else (nSub - 1).toDouble())
        }
        Phase.MASK -> if (spec.hasVertical) spec.nSubject.coerceAtLeast(1).toDouble() else 0.0
        Phase.AUDIO_FADE, Phase.BEAT, Phase.RENDER -> 0.0
    }

    /** 用实测帧数修订 baseSec; 未传入的参数沿用上次值。frozenSec 不变。 */
    fun refine(
        detectFrames: Int? = null,
        reidFrames: Int? = null,
        maskFrames: Int? = null,
    ) {
        detectFrames?.let { knownDetectFrames = it.toDouble() }
        reidFrames?.let { knownReidFrames = it.toDouble() }
        maskFrames?.let { knownMaskFrames = it.toDouble() }
        // Because frozenSec stays untouched, progress weights do not move; only remainMs,
        // phaseBudgetSec, detectSampleShare and the measured corrections see the new base.
        recomputeBase(knownDetectFrames, knownReidFrames, knownMaskFrames)
    }

    /** 冻结总时长 = frozenSec 求和。 */
    fun getFrozenTotalSec(): Double = frozenSec.values.sum()

    /**
     * phase 结束处的进度比例 = 该 phase 及之前的 frozen 累计 / 总时长。
     */
    fun phaseEndFraction(p: Phase?): Float {
        val total = getFrozenTotalSec()
        // A null phase or an empty frozen total yields 0.
        if (p == null || total <= 0.0) return 0f
        val idx = Phase.ORDER.indexOf(p)
        // Phases outside ORDER yield 0.
        if (idx < 0) return 0f
        return (
            Phase.ORDER.take(idx + 1).sumOf { frozenSec[it]
                ?: 0.0 } /
                total
            ).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * phase 的校正前预算(秒)。unknown→0。
     */
    fun phaseBudgetSec(p: Phase): Double = baseSec[p] ?: 0.0

    /** phase 的实测耗时 ms; 未完成为 null。 */
    fun phaseActualMs(p: Phase): Long? = actualMs[p]

    /** DETECT 段内进度重映射: 前 VP_SAMPLE_EDGE 段对应抽样解码份额, 其余对应推理。 */
    fun remapDetectIntra(sp: Float): Float {
        // Example: head=0.2, sp=0.65 gives 0.2 + 0.8 × 0.5 = 0.6; the divisor 0.7f equals 1 -
        // VP_SAMPLE_EDGE only while the edge is 0.3.
        val head = detectSampleShare()
        val cp = sp.coerceIn(0f, 1f)
        return ((if (cp <= VP_SAMPLE_EDGE) head * (cp / VP_SAMPLE_EDGE)
            else head + (1.0 - head) * ((cp - VP_SAMPLE_EDGE) / 0.7f)).toFloat())
    }

    /**
     * Share of DETECT spent on its single decode pass: with pass=6 and base=30, inference is 24
     * and the share 0.2; non-positive parts give 0.5, and the result is clamped to [0.05, 0.95].
     */
    fun detectSampleShare(): Double {
        val pass = spec.passCostSec()
        val inferSec = (baseSec[Phase.DETECT] ?: 0.0) - pass
        if (pass <= 0.0 || inferSec <= 0.0) return 0.5
        return (pass / (inferSec + pass))
            .coerceIn(0.05, 0.95)
    }

    fun frozenPhaseSec(p: Phase): Double = frozenSec[p] ?: 0.0

    /**
     * Moves only forward: a phase at or beyond furthestIdx is accepted, and an earlier one is
     * ignored.
     */
    fun enter(p: Phase, nowMs: Long) {
        val idx = Phase.ORDER.indexOf(p)
        if (idx < furthestIdx) return                // 已越过: 回退一律 noop
        furthestIdx = idx
        currentPhase = p
        // currentPhase and the pointer are already updated, but the entry time stays as it was
        // first recorded.
        if (enteredAt.containsKey(p)) return         // 同 phase 再上报 → 不刷新进入时刻
        // 前序 phase: 已进入的关闭, 从未进入的记 skipped
        Phase.ORDER.take(idx).forEach { s ->
            if (!actualMs.containsKey(s)) {
                // Earlier opened phases close at this nowMs; never-entered ones become skipped and
                // count as complete.
                if (enteredAt.containsKey(s)) close(s, nowMs) else skipped.add(s)
            }
        }
        enteredAt[p] = nowMs
    }

    /** phase 结束: 记实测耗时, 段内进度置 1.0。 */
    private fun close(p: Phase, nowMs: Long) {
        // Unentered phases are ignored; a clock going backwards records 0 ms.
        enteredAt[p]?.let { t ->
            actualMs[p] = max(0L, nowMs - t)
            intra[p] = 1f
        }
    }

    /** phase 段内汇报(0..1)。 */
    fun report(p: Phase, ratio: Float, nowMs: Long) {
        // Checked before enter so a late ratio cannot overwrite a passed phase's intra value.
        if (Phase.ORDER.indexOf(p) < furthestIdx) return   // 已越过的 phase 迟到上报 → 丢弃
        // Entering first closes the earlier phases before the ratio is stored.
        enter(p, nowMs)
        intra[p] = ratio.coerceIn(0f, 1f)
    }

    fun finish(nowMs: Long) {
        // Never-entered phases are not marked skipped here; the finished flag covers them.
        Phase.ORDER.forEach { p -> if (enteredAt.containsKey(p) && !actualMs.containsKey(p)) close(p, nowMs) }
        finished = true
        currentPhase = null
    }

    // phase 段内进度: 已完成/跳过=1; 有真实进度用汇报值; 否则按已用时间 / 冻结预算估计, 封顶 0.95。
    private fun intraRatio(p: Phase, nowMs: Long): Double {
        // Precedence: finished, closed, skipped, reported ratio, time estimate.
        if (finished) return 1.0
        actualMs[p]?.let { return 1.0 }     // 已完成
        if (skipped.contains(p)) return 1.0  // 从未开始即被越过
        // Only realProgress phases with a report use it; others fall back to elapsed time.
        if (p.realProgress) intra[p]?.let { return it.toDouble() }
        val t = enteredAt[p] ?: return 0.0   // 未开始
        val b = frozenSec[p] ?: return 0.0
        if (b <= 0.0) return 1.0
        // Example: entered 30 s ago with a 60 s frozen budget gives 0.5; the 0.95 cap keeps an
        // open phase short of done until it closes.
        return minOf(0.95, (nowMs - t) / 1000.0 / b)
    }

    // 进度 = Σ frozen × 段内进度 / frozen 总时长。
    fun progress(nowMs: Long): Float {
        // Example: frozen DETECT=30 done and RENDER=70 at 0.5 gives (30+35)/100 = 0.65.
        val frozenTotal = getFrozenTotalSec(); if (frozenTotal <= 0.0) return 0f
        var done = 0.0
        Phase.ORDER.forEach { p ->
            val frozen = frozenSec[p] ?: 0.0
            if (frozen <= 0.0) return@forEach
            done += frozen * intraRatio(p, nowMs)
        }
        return (done / frozenTotal).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * per-phase 实测校正。跳过 NEVER_LEARN 与实测不足 MIN_SAMPLE_MS 的 phase; 值经 CorrPolicy.clamp。
     */
    fun phaseCorrMeasured(): Map<Phase, Double> {
        val out = LinkedHashMap<Phase, Double>()
        Phase.ORDER.forEach { p ->
            if (p in CorrPolicy.NEVER_LEARN) return@forEach
            val a = actualMs[p] ?: return@forEach
            if (a < MIN_SAMPLE_MS) return@forEach      // 实测过短
            val b = baseSec[p] ?: return@forEach
            if (b <= 0.0) return@forEach
            // Example: 45000 ms against a 30 s base gives 1.5 before clamping.
            out[p] = CorrPolicy.clamp(a / 1000.0 / b)    // corr 相对校正前 base
        }
        return out
    }

    /**
     * per-family 实测校正(不含 REID/TRACK); 族内实测合计不足 MIN_SAMPLE_MS 时不学。
     */
    fun famCorrMeasured(): Map<Family, Double> {
        val out = LinkedHashMap<Family, Double>()
        Family.values().forEach { f ->
            var a = 0.0; var b = 0.0
            Phase.ORDER.forEach { p ->
                if (p.family == f && p != Phase.REID && p != Phase.TRACK) {
                    val m = actualMs[p] ?: return@forEach
                    // Only closed phases add to both sums, so an open phase does not dilute the
                    // ratio.
                    a += m / 1000.0; b += (baseSec[p] ?: 0.0)
                }
            }
            // The minimum applies to the summed measured time of the family, not to each phase.
            if (a * 1000 < MIN_SAMPLE_MS || b <= 0.0) return@forEach
            out[f] = CorrPolicy.clamp(a / b)
        }
        return out
    }

    /**
     * 预计剩余 ms。finished=0; 总时长 0=null。剩余 = Σ baseSec[p] × corr × (1-段内), 已完成/跳过的 phase 不计。
     * 同一时刻重复调用返回缓存值; 相对上次的上升幅度受限。
     */
    fun remainMs(nowMs: Long): Long? {
        val t = getFrozenTotalSec()
        if (t <= 0.0) return null
        if (finished) return 0L
        // A repeat call at the same nowMs returns the earlier value before the live smoothing runs.
        if (nowMs == lastRemainNowMs && lastRemainMs >= 0) return lastRemainMs
        // Every non-cached call advances the live EMA state.
        val fc = famCorrLive(nowMs); var remainSec = 0.0
        Phase.ORDER.forEach { p ->
            val b = baseSec[p] ?: 0.0
            if (b <= 0.0) return@forEach
            if (actualMs.containsKey(p)) return@forEach  // 已完成
            if (p in skipped) return@forEach             // 已跳过
            // Phases not yet entered count in full.
            val v = if (enteredAt.containsKey(p)) intraRatio(p, nowMs) else 0.0
            // A live or measured family value takes priority over corrOf.
            val c = fc[p.family] ?: corrOf(p)
            remainSec += b * c * (1.0 - v)
        }
        val raw = (remainSec * 1000).toLong().coerceAtLeast(0)
        var out = raw
        val last = lastRemainMs
        if (last >= 0 && out > last) {
            // 上升最多 max(上次 × REMAIN_RISE_REL, REMAIN_RISE_MIN_MS)
            val cap = last + max((last * REMAIN_RISE_REL).toLong(), REMAIN_RISE_MIN_MS)
            if (out > cap) out = cap
        }
        lastRemainMs = out; lastRemainNowMs = nowMs
        return out
    }

    /**
     * 在跑 RENDER 段运行足够久且进度足够后, 用其实测速度修正 family 校正(与已完成同族 phase 按预算加权),
     * 并做 EMA 平滑。
     */
    fun famCorrLive(nowMs: Long): Map<Family, Double> {
        val out = LinkedHashMap(famCorrMeasured())
        Family.values().forEach { f ->
            val p = currentPhase ?: return@forEach
            if (p != Phase.RENDER || p.family != f || actualMs.containsKey(p)) return@forEach  // RENDER 在跑且未实测
            val t0 = enteredAt[p] ?: return@forEach; val b = baseSec[p] ?: return@forEach
            val v = intraRatio(p, nowMs); val el = (nowMs - t0) / 1000.0
            // Learning needs at least 0.4 intra progress and 30 s elapsed.
            if (v < LIVE_MIN_INTRA || b <= 0.0 || el < LIVE_MIN_ELAPSED_MS / 1000.0) return@forEach
            // a is the budgeted seconds for the progress so far: b=100, v=0.5, el=60 gives a=50
            // and m=1.2.
            val a = b * v; var m = CorrPolicy.clamp(el / a)
            val pre = Phase.ORDER.filter { it.family == f && it != Phase.REID && actualMs.containsKey(it) }
            val sb = pre.sumOf { baseSec[it] ?: 0.0 }
            if (sb > 0.0 && f in out) {
                // Weights the measured family value by the base of finished same-family phases
                // against a; b × v equals a.
                val fb = out[f]!!; m = (fb * sb + m * b * v) / (sb + a)
            }
            val prev = liveSmoothed[f] ?: out[f] ?: corr.get(f)
            // Example: prev=1.0 and m=1.2 give 1.0 + 0.2 × 0.3 = 1.06.
            val sm = prev + (m - prev) * LIVE_EMA; liveSmoothed[f] = sm
            out[f] = CorrPolicy.clamp(sm)
        }
        return out
    }

    /**
     * 调试输出: 各 phase 的预算/实测秒数。
     */
    fun debugDump(): String =
        Phase.ORDER.joinToString(" ") { p ->
            val b = baseSec[p] ?: 0.0
            // Unfinished phases print "-" in place of the actual seconds.
            val a = actualMs[p]?.let { it / 1000.0 }
            "%s=%.1f/%s".format(p.name, b, a?.let { "%.1f".format(it) } ?: "-")
        }

    /**
     * Tuning constants for live learning, the minimum sample size, the remainMs rise cap and the
     * DETECT remap edge.
     */
    companion object {
        const val LIVE_EMA = 0.3
        const val LIVE_MIN_ELAPSED_MS = 30000L
        const val LIVE_MIN_INTRA = 0.4
        const val MIN_SAMPLE_MS = 3000L
        const val REMAIN_RISE_MIN_MS = 2000L
        const val REMAIN_RISE_REL = 0.05
        const val VP_SAMPLE_EDGE = 0.3f
    }
}
