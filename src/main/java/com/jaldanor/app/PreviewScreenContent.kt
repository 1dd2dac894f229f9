/*
 * Renders the preview area inside a BoxWithConstraints. It fits a frame to the video's aspect
 * ratio and fills that frame with one of three things: generation progress, the finished video, or
 * a prompt to start generation. A style overlay and bottom tip tags are drawn on top. All mutable
 * state lives in MutableState holders passed in by the caller: the composable reads them to choose
 * what to draw, and its callbacks write straight back into them (anchor time, tips, open tool,
 * draft config). genP also acts as a mode switch: any value at or above zero both takes over the
 * frame with progress and locks the overlay.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// PreviewScreen 主体渲染：视频预览 / 生成中进度 / 生成按钮 / StyleOverlay 浮层 / tipTag·doneTag 浮标。
// 状态对象由 PreviewScreen 传入，读写直接作用于这些 State 实例。
internal class PreviewScreenContent(
    private val curPath: String?,
    private val multiSubject: Boolean,
    private val tunable: Boolean,
    private val tools: List<StyleTool>,
    private val genP: MutableState<Float>,
    private val reRendering: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val transitionSettled: Boolean,
    private val anchorMs: MutableState<Int>,
    private val dirty: Boolean,
    private val previewBmp: MutableState<Bitmap?>,
    private val tipTag: MutableState<String?>,
    private val genErr: MutableState<String?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val openTool: MutableState<StyleTool?>,
    private val doneTag: MutableState<Boolean>,
    private val draft: MutableState<StyleConfig>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // renderStamp 变化时重新读取视频比例
        val renderStamp = AppState.renderStamp
        // 视频比例 + 容器比例决定实际显示矩形，预览与浮层共用
        val vAspect = remember(curPath, renderStamp) { if (curPath != null) videoAspect(curPath) else 0f }
        // Both sizes come from the caller's constraints, so the result is only meaningful when
        // invoke runs inside that BoxWithConstraints.
        val boxW = boxScope.maxWidth; val boxH = boxScope.maxHeight
        // Dp divided by Dp gives a plain Float, e.g. a 360 by 640 box gives 0.5625.
        val slotAspect = boxW / boxH
        // 只有竖向比例（0 < 比例 < 1）才按比例缩放，否则铺满
        val frameAspect = vAspect.takeIf { it > 0f && it < 1f }
        // With a frame aspect of 0.5 against a slot of 0.5625, the frame is height-limited and
        // gives 320 by 640. With 0.75, it is width-limited and gives 360 by 480. A missing path
        // (aspect 0) or an aspect of 1 or more fills the whole box.
        val (vidW, vidH) = if (frameAspect == null) boxW to boxH
            else if (frameAspect < slotAspect) boxH * frameAspect to boxH else boxW to boxW / frameAspect
        // Horizontal margin on each side of the fitted frame. It is passed to StyleOverlay as
        // railOffset so the overlay lines up with the frame edges; it is 0 when the frame fills
        // the width (e.g. (360 - 320) / 2 = 20).
        val insetX = (boxW - vidW) / 2
        // All three branches below share this size, so progress, player and button card occupy the
        // same rectangle the overlay is aligned to.
        val vidMod = Modifier.width(vidW).height(vidH)

        // Progress is checked first, so while genP is non-negative it hides an existing video as
        // well.
        if (genP.value >= 0f) {
            // 生成中：在视频框内显示进度
            Column(
                modifier = vidMod.clip(RoundedCornerShape(16.dp)).background(Color(0xFFF0EFEC)),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the indicator is clamped. The percentage text uses genP directly, and toInt
                // truncates, so 0.456 shows 45%.
                CircularProgressIndicator(progress = genP.value.coerceIn(0f, 1f), color = SD.ink, strokeWidth = 3.dp)
                Spacer(Modifier.height(14.dp))
                // reRendering picks the re-render wording. Otherwise the label names the
                // orientation from tab: value 0 gives one label, and any other value gives the
                // other.
                if (reRendering.value) {
                    Text("正在重新渲染… ${(genP.value * 100).toInt()}%", color = SD.ink, fontSize = 13.sp)
                    Spacer(Modifier.height(5.dp))
                    Text("好了会自动出新成片", color = SD.sub, fontSize = 11.sp)
                } else {
                    Text("正在生成${if (tab.value == 0) "竖屏直拍" else "横屏"}… ${(genP.value * 100).toInt()}%", color = SD.ink, fontSize = 13.sp)
                }
            }
        } else if (curPath != null) {
            // 已生成：原位播放成片，路径或 renderStamp 变化时重建播放器
            Box(
                modifier = vidMod.clip(RoundedCornerShape(16.dp)).background(SD.mediaBlack),
            ) {
                // Keying on path and renderStamp disposes and recreates the player whenever either
                // changes, instead of reusing the old instance.
                key(curPath, AppState.renderStamp) {
                    // Positions the player reports are stored in anchorMs. The second callback
                    // posts a fixed tip. The final flag is true only for a dirty, single-subject
                    // preview.
                    VideoPlayer(
                        curPath, Modifier.fillMaxSize(), transitionSettled,
                        previewBmp.value, { anchorMs.value = it },
                        { tipTag.value = "设置已修改，需点击下方重新渲染后播放成片哦" },
                        dirty && !multiSubject,
                    )
                }
            }
        } else {
            // 无成片：显示生成按钮
            Column(
                modifier = vidMod.clip(RoundedCornerShape(16.dp)).background(Color(0xFFF0EFEC)),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When opened from a saved work, only this notice is shown and no generate button
                // is offered.
                if (AppState.fromWork) Text("这组作品当时没生成${if (tab.value == 0) "竖屏" else "横屏"}版", color = SD.sub, fontSize = 13.sp)
                if (!AppState.fromWork) {
                    // A null genErr shows no text, but the spacer still keeps the button's
                    // position.
                    genErr.value?.let { Text(it, color = SD.sub, fontSize = 13.sp, textAlign = TextAlign.Center) }
                    Spacer(Modifier.height(14.dp))
                    // The tap hands every state holder to startRender with a false final argument.
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(SD.ink)
                            .clickable { startRender(scope, tab, ctx, curPath, genErr, reRendering, openTool, doneTag, genP, draft, tipTag, false) }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                    ) { Text("生成${if (tab.value == 0) "竖屏" else "横屏"} →", color = Color.White, fontSize = 13.sp) }
                }
            }
        }

        // 多主角或渲染中时浮层锁定，点按时提示原因
        val lockLabel = when {
            // multiSubject is tested before rendering, so its message wins when both hold.
            multiSubject -> "多主角场景暂不支持自定义"
            // The same label is passed as lockedBy and is the text onLocked writes into tipTag. It
            // is null when neither condition holds.
            genP.value >= 0f -> "渲染中，当前无法修改设置"
            else -> null
        }
        // 可调节时显示样式浮层
        if (tunable) StyleOverlay(
            tools = tools, cfg = draft.value, tool = openTool.value, isOpen = true,
            lockedBy = lockLabel, onLocked = { tipTag.value = lockLabel },
            railOffset = insetX,
            onToggle = { openTool.value = if (openTool.value == it) null else it },
            onPick = { t, v -> draft.value = draft.value.with(t, v) },
            onClose = { openTool.value = null },
        )
        // 底部浮标：tipTag 提示与 doneTag 完成提示
        tipTag.value?.let { msg ->
            Box(
                modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(999.dp)).background(Color(0xCC141414))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text(msg, color = Color.White, fontSize = 11.sp) }
        }
        // This tag uses the same bottom-centre placement as the tipTag box. If both are set they
        // overlap, and this one is drawn last, so it appears on top.
        if (doneTag.value) {
            Box(
                modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(999.dp)).background(Color(0xCC141414))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text("✓ 已更新为新效果", color = Color.White, fontSize = 11.sp) }
        }
    }
}
