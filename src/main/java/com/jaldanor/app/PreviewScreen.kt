/*
 * Hosts the result screen, where tabs switch between the vertical and horizontal outputs stored in
 * AppState. A style draft is compared with the style each output was rendered with to decide
 * whether a re-render is needed. While a previewable item differs, one frame at the playback
 * position is rendered off the main thread and handed to the player. startRender runs renderMode
 * for the current tab and reports progress through genP, where -1 means idle. Saving and sharing
 * both go through the commercial store's beginExport/finishExport pair, and an exhausted quota
 * opens the membership panel instead.
 */
package com.jaldanor.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 成片页：竖屏/横屏两个 tab 原位播放成片，补生成另一方向，调样式重渲，保存到相册或分享。 */
@Composable
fun PreviewScreen(nav: NavHostController, transitionSettled: Boolean) {
    val ctx = LocalContext.current
    val commercial = LocalCommercial.current
    val scope = rememberCoroutineScope()
    // An AppState.effect of "horizontal" opens the landscape tab (1); any other value opens the
    // vertical tab (0).
    val tab = remember { mutableStateOf(if (AppState.effect == "horizontal") 1 else 0) }
    // Progress sentinel: -1 means no render is running. startRender sets it to 0, the render
    // callback writes fractions, and the value returns to -1 when the render ends.
    val genP = remember { mutableStateOf(-1f) }
    val reRendering = remember { mutableStateOf(false) }
    // Holds the position the player reports. It keys the preview-frame effect, so the still frame
    // matches where playback stopped.
    val anchorMs = remember { mutableStateOf(0) }
    val previewBmp = remember { mutableStateOf<Bitmap?>(null) }
    val tipTag = remember { mutableStateOf<String?>(null) }
    val genErr = remember { mutableStateOf<String?>(null) }
    val openTool = remember { mutableStateOf<StyleTool?>(null) }
    val doneTag = remember { mutableStateOf(false) }
    // The draft starts from CustomStyle.active and is written back to it only when a render
    // starts.
    val draft = remember { mutableStateOf(CustomStyle.active) }
    val exporting = remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf(false) }
    // 离开成片页时关掉渲染器的单帧预览会话
    DisposableEffect(Unit) { PreviewDisposeEffect() }

    val vertical = tab.value == 0
    val curPath = if (vertical) AppState.outputVertical else AppState.outputHorizontal
    // A non-empty second track marks a multi-subject work. Such a work turns off the style preview
    // and the re-render button, and it locks the style overlay.
    val multiSubject = AppState.track2.isNotEmpty()
    val tools = StyleTool.forTab(vertical)
    val rendered = if (vertical) AppState.renderedStyleV else AppState.renderedStyleL
    // 草稿与这一 tab 成片所用样式不同 = 需重新渲染
    val dirty = curPath != null && rendered != null && !draft.value.sameOn(rendered, tools)
    val idle = genP.value < 0f
    // 样式改了还没重渲：按草稿（不可预览项取成片所用）在播放位置出一张单帧预览，盖在停住的成片上
    val previewStyle = rendered?.takeIf { dirty && idle && !multiSubject && draft.value.changedPreviewable(it, tools) }
        ?.let { draft.value.forPreview(it) }
    // Keyed on the style, the anchor and the tab, so any change cancels the running preview and
    // starts again. The bitmap is cleared first, so a frame for an old position is never shown.
    LaunchedEffect(previewStyle, anchorMs.value, tab.value) {
        previewBmp.value = null
        val style = previewStyle ?: return@LaunchedEffect
        val uri = AppState.videoUri ?: return@LaunchedEffect
        val mode = if (vertical) VideoRenderer.Mode.VERTICAL else VideoRenderer.Mode.LANDSCAPE
        // The frame is rendered on Dispatchers.Default, and any failure yields null, which leaves
        // the paused video uncovered.
        previewBmp.value = withContext(Dispatchers.Default) {
            runCatching { VideoRenderer.previewFrame(ctx, uri, mode, AppState.track, anchorMs.value.toLong(), style) }.getOrNull()
        }
    }

    // 浮标过一会儿自动收起
    LaunchedEffect(tipTag.value) { if (tipTag.value != null) { delay(2500); tipTag.value = null } }
    LaunchedEffect(doneTag.value) { if (doneTag.value) { delay(2500); doneTag.value = false } }

    Column(Modifier.fillMaxSize().background(SD.bg).safeDrawingPadding()) {
        // Back returns to "home" when it is on the back stack; otherwise it pops one entry.
        TopBar("成片") { if (!nav.popBackStack("home", false)) nav.popBackStack() }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Switching tabs also closes the open style tool and clears the tip badge.
            listOf("竖屏", "横屏").forEachIndexed { i, label ->
                Column(Modifier.clickable { tab.value = i; openTool.value = null; tipTag.value = null }
                    .padding(horizontal = 18.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(label, color = if (tab.value == i) SD.ink else SD.sub, fontSize = 15.sp,
                        fontWeight = if (tab.value == i) FontWeight.SemiBold else FontWeight.Normal)
                    Box(Modifier.padding(top = 4.dp).width(18.dp).height(2.dp)
                        .background(if (tab.value == i) SD.ink else Color.Transparent))
                }
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            // The content object is invoked with this BoxWithConstraints scope, so it sizes the
            // video from maxWidth and maxHeight.
            PreviewScreenContent(
                curPath, multiSubject, !AppState.fromWork, tools, genP, reRendering, tab, transitionSettled, anchorMs,
                dirty, previewBmp, tipTag, genErr, scope, ctx, openTool, doneTag, draft,
            )(this)
        }
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (dirty && idle && !multiSubject) {
                PrimaryButton("重新渲染") {
                    startRender(scope, tab, ctx, curPath, genErr, reRendering, openTool, doneTag, genP, draft, tipTag, true)
                }
                Box(Modifier.height(10.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AccentButton("保存到相册", Modifier.weight(1f)) {
                    val workId = AppState.workId
                    // A save is ignored while a render runs, while another export is in flight, or
                    // before an output and a work id exist.
                    if (curPath == null || workId == null || !idle || exporting.value) return@AccentButton
                    val permit = try { commercial.beginExport(workId) } catch (_: QuotaExhausted) {
                        OpenMembershipAction(commercial)(); return@AccentButton
                    }
                    // The flag is set before the launch, so a second tap during the export is
                    // rejected by the guard above.
                    exporting.value = true
                    scope.launch { exportPreview(commercial, permit, ctx, curPath, exporting) }
                }
                GhostButton("分享", Modifier.weight(1f)) {
                    val workId = AppState.workId
                    // Share uses the same guards as save but runs synchronously inside the click.
                    if (curPath == null || workId == null || !idle || exporting.value) return@GhostButton
                    shareVideo(ctx, commercial, workId, curPath)
                }
            }
            // 免费用户看得到计次规则
            if (!commercial.unlocked) Text(MembershipCopy.rules(), color = SD.sub, fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp))
            Text("点此反馈", color = Color(0xFFB7B7B4), fontSize = 11.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable { feedback = true }.padding(vertical = 11.dp))
        }
    }
    if (feedback) FeedbackSheet(TroubleReport.Scene.RESULT, 100) { feedback = false }
}

// 分享：与保存同一计次（打开分享面板即计次，取消不返还）；免费次数用完转会员面板。
private fun shareVideo(ctx: Context, commercial: CommercialStore, workId: String, path: String) {
    val permit = try { commercial.beginExport(workId) } catch (_: QuotaExhausted) {
        OpenMembershipAction(commercial)(); return
    }
    // Any exception while building the URI or launching the chooser counts as not opened. A
    // startActivity call that returns normally counts as opened.
    val opened = runCatching {
        // The authority is the package name plus ".fileprovider", so it must match a FileProvider
        // declared with that authority.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", File(path))
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the app picked in the chooser open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
        ctx.startActivity(Intent.createChooser(send, "分享视频").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }.isSuccess
    // finishExport gets whether the sheet opened, and its result tells the toast whether a use was
    // consumed. The quota is refreshed before remaining is read for the message.
    val consumed = commercial.finishExport(permit, opened)
    commercial.refreshQuota()
    AppState.toastMsg = ExportFeedback.share(opened, consumed, commercial.unlocked, commercial.remaining)
}

/**
 * 渲染当前 tab 的方向：用草稿样式，进度写进 genP（-1 = 空闲）。[reRender] 为样式改动后的重新渲染
 * （进度文案说"重新渲染"）；替换了已有成片时亮出"✓ 已更新为新效果"。
 */
internal fun startRender(
    scope: CoroutineScope, tab: MutableState<Int>, ctx: Context, curPath: String?, genErr: MutableState<String?>,
    reRendering: MutableState<Boolean>, openTool: MutableState<StyleTool?>, doneTag: MutableState<Boolean>,
    genP: MutableState<Float>, draft: MutableState<StyleConfig>, tipTag: MutableState<String?>, reRender: Boolean,
) {
    // A render is already running when genP >= 0, so the call does nothing and repeated taps
    // cannot start a second render.
    if (genP.value >= 0f) return
    openTool.value = null; tipTag.value = null; doneTag.value = false; genErr.value = null
    reRendering.value = reRender; genP.value = 0f
    // The draft becomes the active style and is saved for this video before the launch, because
    // renderMode reads CustomStyle.active.
    CustomStyle.active = draft.value
    StyleStore.save(ctx, AppState.videoUri, draft.value)
    val mode = if (tab.value == 0) VideoRenderer.Mode.VERTICAL else VideoRenderer.Mode.LANDSCAPE
    scope.launch {
        // renderMode blocks a Default thread, and its progress callback writes genP from that
        // thread.
        val ok = withContext(Dispatchers.Default) { renderMode(ctx, mode, true) { genP.value = it } }
        genP.value = -1f; reRendering.value = false
        // curPath is the value captured when the render started, so a first generation shows no
        // "updated" badge. On failure the error also becomes a tip when an output exists, since
        // genErr is drawn only in the no-output view.
        if (ok) doneTag.value = curPath != null
        else { genErr.value = AppState.genError; if (curPath != null) tipTag.value = AppState.genError }
    }
}
