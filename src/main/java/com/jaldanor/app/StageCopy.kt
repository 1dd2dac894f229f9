/*
 * Maps pipeline phases to user-facing status text and debounces text changes so that each message
 * stays up for at least MIN_HOLD_MS. update keeps the shown phase and the time it appeared, so it
 * relies on repeated calls with a clock that does not go backwards.
 */
package com.jaldanor.app

/** 阶段文案。新文案与当前不同时，当前文案至少停留 MIN_HOLD_MS 才切换。 */
class StageCopy(private val hasVertical: Boolean = true) {

    /**
     * @param cur 当前阶段（null=无进度）；@param nowMs 现在时刻。返回应显示的文案。
     */
    fun update(cur: Phase?, nowMs: Long): String? {
        // A null phase keeps the last text and does not touch the timer, so null is returned only
        // before the first phase arrives.
        if (cur == null) return shown?.let { textOf(it, hasVertical) }
        if (shown == null) { shown = cur; shownAtMs = nowMs; return textOf(cur, hasVertical) }
        // Texts are compared, not phases, so REID→TRACK neither switches nor restarts the hold; if
        // text shown at 1000 is asked to change at 2000 it stays, and at 2500 it switches.
        if (textOf(cur, hasVertical) != textOf(shown!!, hasVertical) && nowMs - shownAtMs >= MIN_HOLD_MS) {
            shown = cur; shownAtMs = nowMs   // 攒到最短停留才切
        }
        return textOf(shown!!, hasVertical)
    }

    private var shown: Phase? = null
    private var shownAtMs = 0L

    companion object {
        /** 文案最短停留时长。 */
        const val MIN_HOLD_MS = 1500L
        /** 阶段 → 对外文案；无竖屏运镜时音乐相关阶段显示渲染文案。 */
        fun textOf(p: Phase, hasVertical: Boolean = true): String = when (p) {
            Phase.DETECT -> "正在看清画面里的每个人"
            Phase.REID, Phase.TRACK -> "正在逐帧识别你的轨迹"
            // Without vertical framing these phases share RENDER's text, so moving on to RENDER
            // does not restart the hold.
            Phase.AUDIO_FADE, Phase.BEAT ->
                if (hasVertical) "正在跟随音乐运镜" else "正在渲染视频"
            Phase.MASK -> "正在给旁人打码"
            Phase.RENDER -> "正在渲染视频"
        }
    }
}
