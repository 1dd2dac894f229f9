package com.jaldanor.app

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 渲染逐帧计划（纯计算，不碰 GL/编解码）：竖屏 9:16 裁窗跟随轨迹、缩放、运镜、挡脸贴纸、旁人打码；
 * 横屏聚光/背景虚化/提亮。坐标一律为源画面（已按 rotation 转正）归一化坐标，左上为原点。
 */
object RenderPlanner {
    /** 竖屏输出宽高比 9:16。 */
    const val VERT_ASPECT = 9f / 16f
    /** 裁窗高 = 主角框高 × HEAD_ROOM × 人物大小系数。 */
    private const val HEAD_ROOM = 1.3f
    /** 裁窗宽至少容下主角框宽 × 这个系数。 */
    private const val SIDE_ROOM = 1.25f
    /** 最大放大：裁窗高不低于源画面高的这个比例。 */
    private const val MIN_CROP_H = 0.3f
    /** 跟随对象一步换尺寸（框高比超过此值）时，出口缓变 1.6 秒。 */
    private const val EXIT_JUMP_RATIO = 1.3f
    private const val EXIT_SMOOTH_SEC = 1.6f
    /** 卡拍推近：拍点处裁窗收 5%，0.45 秒回落。 */
    private const val BEAT_PUSH = 0.05f
    private const val BEAT_DECAY_SEC = 0.45f
    /** 平滑裁窗中心的高斯 sigma（秒）。 */
    private const val PATH_SMOOTH_SEC = 0.12f
    /** 头部：框顶往下 10% 框高处；贴纸半边长上限 = 框高 × 0.12。 */
    private const val HEAD_Y = 0.1f
    private const val HEAD_HALF = 0.12f
    /** 横屏聚光：椭圆半径 = 框半宽/半高 × 系数；竖带半宽 = 框半宽 × 系数。 */
    private const val SPOT_RX = 1.5f
    private const val SPOT_RY = 1.25f
    private const val BAND_RX = 1.4f
    /** 横屏双主角与竖屏合并带共用的椭圆系数。 */
    private const val DUO_RX_FACTOR = 1.2f

    /** 竖屏计划：每帧裁窗中心/宽高，旁人打码椭圆，挡脸贴纸 [x,y,半宽,半高]，背景虚化的清晰椭圆。 */
    class VertPlan(
        val fps: Int,
        val cx: FloatArray, val cy: FloatArray, val cw: FloatArray, val ch: FloatArray,
        val masks: Array<List<FloatArray>>,
        val sticker: Array<FloatArray?>?,
        val clear: Array<FloatArray>?,
        val events: List<VerticalActionZoomPlanner.Event>,
    ) {
        val size: Int get() = cx.size
    }

    /** 横屏计划：每帧聚光区（[cx,cy,rx,ry]，ry<=0 表示半宽 rx 的竖带），外侧虚化/压暗与区内提亮。 */
    class LandPlan(
        val fps: Int,
        val spots: Array<List<FloatArray>>,
        val band: Boolean, val blur: Float, val bright: Float, val dim: Float,
    ) {
        val size: Int get() = spots.size
    }

    /** 轨迹在 tMs 处的 [cx, cy, w, h]，锚点之间线性插值，两端取端点。 */
    fun interp(track: List<Anchor>, tMs: Long): FloatArray {
        val first = track.first(); val last = track.last()
        if (tMs <= first.tMs) return floatArrayOf(first.cx, first.cy, first.w, first.h)
        if (tMs >= last.tMs) return floatArrayOf(last.cx, last.cy, last.w, last.h)
        var lo = 0; var hi = track.lastIndex
        while (lo + 1 < hi) { val m = (lo + hi) ushr 1; if (track[m].tMs < tMs) lo = m else hi = m }
        val a = track[lo]; val b = track[hi]
        val r = (tMs - a.tMs).toFloat() / (b.tMs - a.tMs).coerceAtLeast(1L)
        return floatArrayOf(a.cx + (b.cx - a.cx) * r, a.cy + (b.cy - a.cy) * r,
            a.w + (b.w - a.w) * r, a.h + (b.h - a.h) * r)
    }

    /** 一帧的主角框；双主角时取两框并集。 */
    private fun boxAt(track: List<Anchor>, track2: List<Anchor>?, tMs: Long): FloatArray {
        val a = interp(track, tMs)
        if (track2.isNullOrEmpty()) return a
        val b = interp(track2, tMs)
        val x1 = min(a[0] - a[2] / 2, b[0] - b[2] / 2); val x2 = max(a[0] + a[2] / 2, b[0] + b[2] / 2)
        val y1 = min(a[1] - a[3] / 2, b[1] - b[3] / 2); val y2 = max(a[1] + a[3] / 2, b[1] + b[3] / 2)
        return floatArrayOf((x1 + x2) / 2, (y1 + y2) / 2, x2 - x1, y2 - y1)
    }

    fun frameMs(i: Int, fps: Int): Long = i * 1000L / fps

    /**
     * 竖屏计划。[srcAspect] = 源宽/源高；[beats] 拍点秒数（运镜关时传空）；[gate] 给动作事件判资格
     * （VerticalActionPoseGate），返回 null 表示全部保留；[faces] 来自 FaceMaskPlanner，打码/挡脸关时为 null。
     */
    fun vertical(
        track: List<Anchor>, track2: List<Anchor>?, n: Int, fps: Int, srcAspect: Float,
        style: StyleConfig, beats: FloatArray, faces: FaceMaskPlanner.Faces?,
        outW: Int, outH: Int,
        gate: ((List<VerticalActionZoomPlanner.Event>) -> BooleanArray?)? = null,
        log: StringBuilder? = null,
    ): VertPlan {
        val boxes = Array(n) { boxAt(track, track2, frameMs(it, fps)) }
        val sizeK = style.subjectSizeFactor
        // 裁窗宽 = 裁窗高 × cwPerCh
        val cwPerCh = VERT_ASPECT / srcAspect
        // 人物调小且开了虚化填充时，裁窗可以超出源画面；否则夹在画面内
        val fill = FeatureFlags.vertFillOutside && sizeK > 1f
        val safeHi = if (fill) sizeK else min(1f, 1f / cwPerCh)
        val safeLo = min(MIN_CROP_H, safeHi)
        val need = FloatArray(n) {
            (max(boxes[it][3] * HEAD_ROOM, boxes[it][2] * SIDE_ROOM / cwPerCh) * sizeK).coerceIn(safeLo, safeHi)
        }
        if (FeatureFlags.vertZoomExitSmooth) smoothSizeJumps(need, track, fps)
        var events = emptyList<VerticalActionZoomPlanner.Event>()
        val ch = if (FeatureFlags.vertActionPacedZoom) {
            var r = VerticalActionZoomPlanner.plan(need, fps, safeLo, safeHi)
            val ok = gate?.invoke(r.events)
            if (ok != null && ok.any { !it }) r = VerticalActionZoomPlanner.plan(need, fps, safeLo, safeHi, ok)
            events = r.events
            r.ch
        } else need.sorted()[n / 2].let { m -> FloatArray(n) { m } }  // 固定缩放：取中位数
        if (beats.isNotEmpty()) for (i in 0 until n) ch[i] = max(safeLo, ch[i] * (1f - BEAT_PUSH * beatPulse(beats, i.toFloat() / fps)))
        val cw = FloatArray(n) { ch[it] * cwPerCh }
        var cx = FloatArray(n) { boxes[it][0] }
        var cy = FloatArray(n) { boxes[it][1] }
        if (FeatureFlags.vertPlanLerp) { cx = gaussian(cx, PATH_SMOOTH_SEC * fps); cy = gaussian(cy, PATH_SMOOTH_SEC * fps) }
        if (!fill) {
            for (i in 0 until n) {
                cx[i] = clampCenter(cx[i], cw[i]); cy[i] = clampCenter(cy[i], ch[i])
            }
            cy = VerticalActionCenterStabilizer.stabilize(cy, ch, events, fps)
        }

        // 旁人打码：脸部打码档（默认档跟随开关 faceMask）
        val maskOn = style.getFaceMaskOn() ?: FeatureFlags.faceMask
        val masks = Array(n) { i -> if (maskOn && faces != null) FaceMaskPlanner.masksAt(faces, frameMs(i, fps)) else emptyList() }
        // 背景虚化档：主角周围留一块清晰椭圆
        val clear = if (style.neighborBlur) Array(n) { i ->
            val b = boxes[i]
            val rx = if (track2.isNullOrEmpty()) FeatureFlags.vertSoloRxFactor * cw[i] / 2 else b[2] / 2 * DUO_RX_FACTOR
            floatArrayOf(b[0], b[1], max(rx, b[2] / 2), b[3] / 2 * SPOT_RY)
        } else null
        val sticker = if (style.subjectFaceCover) coverSticker(track, faces, cw, ch, fps, outW, outH) else null

        log?.let { sb ->
            for (i in 0 until n) {
                sb.append("f=").append(i).append(" t=").append(frameMs(i, fps))
                    .append(" subj=").append(f3(boxes[i][0])).append(',').append(f3(boxes[i][1]))
                    .append(" need=").append(f3(need[i]))
                    .append(" cx=").append(f3(cx[i])).append(" cy=").append(f3(cy[i]))
                    .append(" cw=").append(f3(cw[i])).append(" ch=").append(f3(ch[i]))
                    .append(" masks=").append(masks[i].size)
                sticker?.get(i)?.let { s -> sb.append(" sticker=").append(f3(s[0])).append(',').append(f3(s[1])).append(',').append(f3(s[2])) }
                sb.append('\n')
            }
            events.forEach { sb.append("event ").append(it).append('\n') }
        }
        return VertPlan(fps, cx, cy, cw, ch, masks, sticker, clear, events)
    }

    /** 裁窗中心夹在画面内；裁窗比画面还大时居中。 */
    private fun clampCenter(c: Float, size: Float): Float =
        if (size >= 1f) 0.5f else c.coerceIn(size / 2, 1f - size / 2)

    /** 跟随对象一步换尺寸时（相邻锚点框高比超 1.3），把 need 从旧值按 smoothstep 缓变 1.6 秒过去。 */
    private fun smoothSizeJumps(need: FloatArray, track: List<Anchor>, fps: Int) {
        val span = (EXIT_SMOOTH_SEC * fps).roundToInt().coerceAtLeast(1)
        for (k in 1 until track.size) {
            val a = track[k - 1].h; val b = track[k].h
            if (a <= 0f || b <= 0f || max(a, b) / min(a, b) < EXIT_JUMP_RATIO) continue
            val start = (track[k].tMs * fps / 1000L).toInt()
            if (start !in 1 until need.size) continue
            val from = need[start - 1]
            for (j in 0 until span) {
                val i = start + j; if (i >= need.size) break
                val s = j.toFloat() / span
                need[i] = from + (need[i] - from) * s * s * (3 - 2 * s)
            }
        }
    }

    /** 拍点脉冲：拍点处 1，之后按平方衰减到 0。 */
    private fun beatPulse(beats: FloatArray, t: Float): Float {
        var p = 0f
        for (b in beats) {
            val d = t - b
            if (d < 0f) break
            if (d < BEAT_DECAY_SEC) { val r = 1f - d / BEAT_DECAY_SEC; p = max(p, r * r) }
        }
        return p
    }

    /** 挡脸贴纸：逐帧头部位置作原始位置，人脸样本定大小，SubjectCoverGeometry 统一边长并收回到能盖住脸的位置。 */
    private fun coverSticker(
        track: List<Anchor>, faces: FaceMaskPlanner.Faces?, cw: FloatArray, ch: FloatArray,
        fps: Int, outW: Int, outH: Int,
    ): Array<FloatArray?> {
        val n = cw.size
        val heads = Array(n) { i ->
            val b = interp(track, frameMs(i, fps))
            floatArrayOf(b[0], b[1] - b[3] / 2 + b[3] * HEAD_Y, b[3])
        }
        val positions = List(n) { floatArrayOf(frameMs(it, fps).toFloat(), heads[it][0], heads[it][1]) }
        val legacy = Array<FloatArray?>(n) { i ->
            // 半高按源 y 单位；半宽折成同样大小的输出像素（贴纸是正方形）
            val half = max(heads[i][2] * HEAD_HALF, 1e-4f)
            floatArrayOf(heads[i][0], heads[i][1], half * outH * cw[i] / (ch[i] * outW), half)
        }
        val subjectFaces = faces?.subject ?: emptyList()
        val art = EmojiSticker.get(STICKER_PX)
        val px = IntArray(art.width * art.height).also { art.getPixels(it, 0, art.width, 0, 0, art.width, art.height) }
        val opaque = SubjectCoverGeometry.opaqueRadiusFraction(px, art.width, art.height)
        val r = SubjectCoverGeometry.apply(
            SubjectCoverGeometry.Input(positions, subjectFaces), legacy, cw, ch, fps, outW, outH,
            fallbackRadii = floatArrayOf(HEAD_HALF, HEAD_HALF), faceWidthFactor = 1.5f, stickerMargin = 1f,
            maxGapMs = 600f, endpointMs = 600f, planLerp = FeatureFlags.vertPlanLerp,
            opaqueFraction = if (opaque > 0f) opaque else 0.5f,
        )
        return r.subject
    }

    const val STICKER_PX = 256

    /** 横屏计划：每帧聚光区跟主角；双主角相邻时（duoAdjacentV2）合成一块。 */
    fun landscape(
        track: List<Anchor>, track2: List<Anchor>?, n: Int, fps: Int, style: StyleConfig,
        log: StringBuilder? = null,
    ): LandPlan {
        val band = style.getLandBandStyle() ?: FeatureFlags.landBandStyle
        val blur = style.getLandBlurLevel() ?: FeatureFlags.landBlurLevel
        val bright = style.getLandBrightFg() ?: FeatureFlags.landBrightFg
        val dim = FeatureFlags.landDimBg
        val tracks = listOfNotNull(track, track2?.takeIf { it.isNotEmpty() })
        // 先逐帧取框再做时间平滑，聚光区不跟着检测抖
        val raw = tracks.map { t -> Array(n) { interp(t, frameMs(it, fps)) } }
        val boxes = raw.map { arr ->
            val s = PATH_SMOOTH_SEC * fps
            val c = (0 until 4).map { k -> gaussian(FloatArray(n) { arr[it][k] }, s) }
            Array(n) { i -> floatArrayOf(c[0][i], c[1][i], c[2][i], c[3][i]) }
        }
        val spots = Array(n) { i ->
            var bs = boxes.map { it[i] }
            if (bs.size == 2 && FeatureFlags.duoAdjacentV2) {
                val (a, b) = bs
                val gap = kotlin.math.abs(a[0] - b[0]) - (a[2] + b[2]) / 2
                if (gap < max(a[2], b[2]) * 0.5f) bs = listOf(boxAt(track, track2, frameMs(i, fps)))
            }
            val k = if (bs.size == 1 && tracks.size == 2) DUO_RX_FACTOR else 1f
            bs.map { b ->
                if (band) floatArrayOf(b[0], b[1], b[2] / 2 * BAND_RX * k, 0f)
                else floatArrayOf(b[0], b[1], b[2] / 2 * SPOT_RX * k, b[3] / 2 * SPOT_RY * k)
            }
        }
        log?.let { sb ->
            sb.append("land band=").append(band).append(" blur=").append(blur)
                .append(" bright=").append(bright).append(" dim=").append(dim).append('\n')
            for (i in 0 until n) {
                sb.append("f=").append(i).append(" t=").append(frameMs(i, fps))
                spots[i].forEach { s ->
                    sb.append(" spot=").append(f3(s[0])).append(',').append(f3(s[1]))
                        .append(',').append(f3(s[2])).append(',').append(f3(s[3]))
                }
                sb.append('\n')
            }
        }
        return LandPlan(fps, spots, band, blur, bright, dim)
    }

    private fun gaussian(v: FloatArray, sigma: Float): FloatArray {
        if (v.size < 3 || sigma <= 0.5f) return v.copyOf()
        val r = (sigma * 3).toInt().coerceAtLeast(1)
        val w = FloatArray(2 * r + 1) { exp(-0.5f * (it - r) * (it - r) / (sigma * sigma)) }
        return FloatArray(v.size) { i ->
            var s = 0f; var ws = 0f
            for (o in -r..r) { val x = w[o + r]; s += v[(i + o).coerceIn(0, v.lastIndex)] * x; ws += x }
            s / ws
        }
    }

    private fun f3(v: Float) = "%.3f".format(java.util.Locale.US, v)
}
