/*
 * Builds and keeps a plain-text report of one tracked centerline. `record` and `recordSubjects`
 * are the writers of `text`; `clear` resets it. `render` computes per-mode percentages, the
 * largest frame-to-frame cx jump, the count of X runs, the seed-to-first-anchor distance and a
 * frame-path comparison, then appends sampled rows. `pickFrameVia` and `trackFrameVia` are set
 * from outside and should be set before `render` runs. `cx`, `cy` and `mode` must be at least as
 * long as `tMs`.
 */
package com.jaldanor.app

import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/** 走芯轨迹摘要。 */
object TrackSummary {
    // 点名页与认人两遍各自的取图路,摘要里比对两者是否一致
    @Volatile var pickFrameVia = "未走点名页"

    /**
     * Starts different from `pickFrameVia`'s default, but that default skips the comparison
     * anyway.
     */
    @Volatile var trackFrameVia = "?"

    /**
     * 最近一次生成的建档摘要文本。
     */
    @Volatile
    var text: String = ""
        private set

    fun clear() {
        text = ""
    }

    /**
     * 摘要最多输出多少行(超出按 stride 均匀抽样)。
     */
    const val MAX_ROWS = 4000

    /**
     * 本次摘要的行抽样步长(长度 > [MAX_ROWS] 时 > 1)。[render] 内用它同时抽 t/cx/cy/mode 四列。
     */
    fun stride(n: Int): Int = if (n <= MAX_ROWS) 1 else (n + MAX_ROWS - 1) / MAX_ROWS

    /**
     * 生成并记录一次摘要。[seedTMs] 是种子帧时间戳。
     * [noSnapshot]=true 表示本次没有逐帧快照,mode 列无意义。
     */
    fun record(
        seedCx: Float, seedCy: Float, seedTMs: Long,
        tMs: LongArray, cx: FloatArray, cy: FloatArray, mode: CharArray,
        noSnapshot: Boolean = false,
        note: String = ""
    ) {
        text = render(seedCx, seedCy, seedTMs, tMs, cx, cy, mode, noSnapshot, note)
    }

    /**
     * 多主角摘要:每个主角一个 `===== 主角 i/N =====` 块,空摘要用占位文本代替。
     */
    internal fun recordSubjects(summaries: List<String>, total: Int) {
        // With two summaries where the second is empty, block 2 gets its header followed by the
        // placeholder line. The label uses `total`, not `summaries.size`.
        text = summaries.mapIndexed { i, s ->
            "===== 主角 ${i + 1}/$total =====\n" + s.ifEmpty { "本主角未产出轨迹摘要\n" }
        }.joinToString("\n")
    }

    /**
     * 生成摘要文本。
     *
     * - 头部:种子 + 各 mode% + 最大单帧位移 + 无数据段数
     * - 种子到首个锚点帧(mode=A)的吸附距离
     * - 取图路比对
     * - 详情:全档按 [stride] 均匀抽样的 t,cx,cy,mode 行
     */
    fun render(
        seedCx: Float, seedCy: Float, seedTMs: Long,
        tMs: LongArray, cx: FloatArray, cy: FloatArray, mode: CharArray,
        noSnapshot: Boolean = false,
        note: String = ""
    ): String {
        val n = tMs.size
        // Empty input yields "", the same value `clear` stores.
        if (n == 0) return ""
        // For example, n=10000 gives (10000+3999)/4000 = 3.
        val stride = stride(n)
        val sb = StringBuilder(256 + (n / stride) * 32)
        sb.append(String.format(Locale.US, "种子 cx=%.3f cy=%.3f t=%d\n", seedCx, seedCy, seedTMs))

        val counts = HashMap<Char, Int>()
        var maxJump = 0f
        var voidSegs = 0
        var inVoid = false
        for (i in 0 until n) {
            counts.merge(mode[i], 1) { a, b -> a + b }
            // Only horizontal movement counts toward the largest single-frame jump.
            if (i > 0) maxJump = maxOf(maxJump, abs(cx[i] - cx[i - 1]))
            // 连续的 mode=X 帧计为一段无数据
            if (mode[i] == 'X') { if (!inVoid) { voidSegs++; inVoid = true } } else inVoid = false
        }
        sb.append("采样 $n 帧,步长 $stride\n")
        if (note.isNotEmpty()) sb.append("⚠️ $note\n")
        if (noSnapshot) {
            // 无逐帧 mode 快照,不输出 mode 计数
            sb.append("⚠️ 本次未采集逐帧快照(cropRedetect/skelGuidedSampling 均关闭),下面的 mode 列无意义\n")
            sb.append(String.format(Locale.US, "汇总 最大单帧位移 %.3f\n", maxJump))
        } else {
            // Percentages are truncated by integer division, so 1 of 3 frames shows 33%. Modes
            // outside SFHAXN are counted but never printed.
            sb.append("汇总 " + "SFHAXN".map { "$it=${(counts[it] ?: 0) * 100 / n}%" }.joinToString(" ") +
                " 最大单帧位移 ${"%.3f".format(Locale.US, maxJump)} 无数据 $voidSegs 段\n")
        }

        // 种子到首个锚点帧(mode=A)的距离
        run {
            val i = (0 until n).firstOrNull { mode[it] == 'A' } ?: -1
            if (i >= 0) {
                val dx = cx[i] - seedCx
                val dy = cy[i] - seedCy
                // Distance uses the same units as cx and cy. Anything above 0.03 is flagged.
                val dist = sqrt(dx * dx + dy * dy)
                sb.append(String.format(Locale.US, "建档吸附距离 %.4f (种子→锚点;同一人实测 0.000~0.005,>0.03 要人看点名图)%s\n", dist, if (dist > 0.03f) " ⚠️" else ""))
            } else sb.append("建档吸附距离 无法计算(摘要里没有 mode=A 的锚点帧)\n")
        }
        // 比对点名页与认人两遍的取图路
        run {
            val same = pickFrameVia == trackFrameVia
            sb.append(
                String.format(
                    "取图路 点名页=%s 认人=%s%s\n",
                    pickFrameVia, trackFrameVia,
                    when {
                        // This case is checked first, so runs that skip the pick page never warn
                        // even when the paths differ.
                        pickFrameVia == "未走点名页" -> "  (跑批后门不走点名页,不比)"
                        same -> "  (一致)"
                        else -> "  ⚠️ 两遍取的不是同一条路 —— 建档帧与你点的那张图可能不一样"
                    }
                )
            )
        }
        sb.append("t,cx,cy,mode\n")
        // 全档均匀抽样,最后一行总是最后一帧:下一步越界时改取最后一帧并收尾
        var i = 0
        while (i < n) {
            val next = i + stride
            // With n=9 and stride 3, rows 0 and 3 print; then at i=6 the next step (9) would pass
            // the end, so frame 8 is printed in place of frame 6.
            val row = if (next >= n) n - 1 else i
            // Time is printed in seconds to two decimals.
            sb.append(String.format(Locale.US, "%.2f,%.3f,%.3f,%c\n", tMs[row] / 1000f, cx[row], cy[row], mode[row]))
            if (row == n - 1) break
            i = next
        }
        return sb.toString()
    }
}
