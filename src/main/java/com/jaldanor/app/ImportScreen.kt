/*
 * Previews a picked video, lets the user choose a clip range on a thumbnail trim bar, and passes
 * the result on through AppState. One MediaMetadataRetriever serves the metadata, the thumbnails
 * and the preview frame, and is released when the screen leaves composition. A separate
 * MediaExtractor pass lists keyframe times used to snap the clip start. The preview reloads
 * whenever the play position or frame size changes. After the import check, the chosen range is
 * written only if a cut clip replaced the source.
 */
package com.jaldanor.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 导入页：预览选中的原片，拖 TrimBar 选片段（起点吸附关键帧，至少 5 秒），
 * 点“下一步”先查能不能解码、需要时剪出片段，再进效果页；解不了就弹拒收卡片和反馈入口。
 */
@Composable
fun ImportScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefers the raw URI, so coming back here after a cut still previews the full original. It is
    // remembered once, so later AppState writes do not retarget the screen.
    val src = remember { AppState.rawVideoUri ?: AppState.videoUri }
    val showTrim = FeatureFlags.trimUi
    val checking = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val feedbackOpen = remember { mutableStateOf(false) }
    // Selection bounds in milliseconds on the source timeline. Both are 0 until the duration is
    // read, when selEnd jumps to the full length.
    val selStart = remember { mutableStateOf(0L) }
    val selEnd = remember { mutableStateOf(0L) }
    val durMs = remember { mutableStateOf(0L) }
    // 预览帧的位置（也是播放头）；scrubMs 只在拖动/点选时非负，用来显示时间标签
    val playMs = remember { mutableStateOf(0L) }
    val scrubMs = remember { mutableStateOf(-1L) }
    val scrubFrame = remember { mutableStateOf<Bitmap?>(null) }
    val frameSize = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // One slot per thumbnail, null until loaded, so the bar can draw before every frame arrives.
    val thumbs = remember { mutableStateOf<List<Bitmap?>>(List(THUMBS) { null }) }
    val keyframes = remember { mutableStateOf(LongArray(0)) }
    // A single retriever shared by the metadata load, the thumbnails and the preview. The effect
    // below releases it on dispose, and runCatching absorbs a failing release.
    val mmr = remember { MediaMetadataRetriever() }
    DisposableEffect(Unit) { onDispose { runCatching { mmr.release() } } }

    LaunchedEffect(src) {
        // runCatching covers only the metadata step. If setDataSource fails, frameSize stays null:
        // keyframes are still listed, but thumbnails and the preview never load.
        if (src == null) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            runCatching {
                mmr.setDataSource(ctx, src)
                // Missing or non-numeric metadata reads as 0, so an unknown duration keeps the
                // trim UI hidden.
                fun meta(k: Int) = mmr.extractMetadata(k)?.toLongOrNull() ?: 0L
                val rot = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                val w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                val h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                // 取帧已按旋转转正，宽高跟着对调
                frameSize.value = if (rot == 90L || rot == 270L) scaledSize(h, w, 720) else scaledSize(w, h, 720)
                durMs.value = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // The selection starts as the whole video.
                selEnd.value = durMs.value
            }
            keyframes.value = keyframeTimesMs(ctx, src)
            val (fw, fh) = frameSize.value ?: return@withContext
            val (tw, th) = scaledSize(fw, fh, 160)
            // Each thumbnail is stored through a fresh list, so every assignment is a state change
            // and the bar fills in one frame at a time.
            TrimLogic.thumbTimesMs(durMs.value, THUMBS).forEachIndexed { i, t ->
                val b = scrubFrameBitmap(mmr, t, tw, th)
                thumbs.value = thumbs.value.toMutableList().also { it[i] = b }
            }
        }
    }
    // Keyed on both values, so the preview follows every playhead move and first loads once
    // frameSize is known; a key change restarts the effect.
    LaunchedEffect(playMs.value, frameSize.value) {
        val (dw, dh) = frameSize.value ?: return@LaunchedEffect
        loadScrubFrame(mmr, playMs.value, dw, dh, scrubFrame)
    }
    // 切到后台时收起拖动中的时间标签
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Only ON_STOP is handled. The effect's dispose result comes from
        // TrimPreviewObserverDisposeEffect, which receives this observer.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) scrubMs.value = -1L }
        owner.lifecycle.addObserver(observer)
        TrimPreviewObserverDisposeEffect(owner, observer)
    }

    Box(Modifier.fillMaxSize().background(SD.bg)) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            TopBar("选择片段", onBack = { nav.popBackStack() })
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(14.dp)).background(SD.mediaBlack),
                contentAlignment = Alignment.Center,
            ) {
                scrubFrame.value?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                MediaFrameOverlay(scrubMs)
            }
            // Shown only with the flag on and a known duration; without it, "下一步" imports the
            // whole source.
            if (showTrim && durMs.value > 0) {
                Text(
                    "已选 ${TrimLogic.fmtMs(selEnd.value - selStart.value)} · 拖动两端选出要用的片段（至少 5 秒）",
                    color = SD.sub, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 10.dp),
                )
                // clampHandle receives the raw drag time and the opposite handle, and only the
                // first element of its result is used. The dragged handle also moves the playhead,
                // so the preview shows that frame.
                TrimBar(
                    durMs.value, selStart.value, selEnd.value, thumbs.value,
                    onDrag = { isStart, raw ->
                        val other = if (isStart) selEnd.value else selStart.value
                        val v = TrimLogic.clampHandle(raw, other, durMs.value, isStart).first
                        if (isStart) selStart.value = v else selEnd.value = v
                        scrubMs.value = v; playMs.value = v
                    },
                    onDragEnd = { isStart ->
                        // 起点吸附到关键帧（只取仍能留够 5 秒的），剪出来的片子正好从这里开始
                        if (isStart) {
                            // Example: with selEnd at 20000 ms and a 5000 ms minimum, keyframes
                            // after 15000 ms are dropped before snapping. Only the start handle
                            // snaps; the end stays where it was dropped.
                            val ok = keyframes.value.filter { it <= selEnd.value - TrimLogic.MIN_SEL_MS }
                            selStart.value = TrimLogic.snapToKeyframe(ok.toLongArray(), selStart.value)
                            playMs.value = selStart.value
                        }
                        scrubMs.value = -1L
                    },
                    modifier = Modifier.padding(horizontal = 20.dp).testTag("trimBar"),
                    playheadMs = playMs.value,
                    onSeek = { ms -> scrubMs.value = ms; playMs.value = ms },
                )
            }
            // Disabled while a check runs and once an error is showing, so a second check cannot
            // start on top of the first.
            PrimaryButton(
                if (checking.value) "正在检查视频…" else "下一步",
                enabled = src != null && !checking.value && err.value == null,
                modifier = Modifier.padding(20.dp),
            ) {
                // The guard keeps the lambda from running without a source even though enabled
                // already requires one.
                val s = src ?: return@PrimaryButton
                checking.value = true
                scope.launch {
                    // This waits for the check to finish. Afterwards, err and AppState.videoUri
                    // show whether a cut clip replaced the source.
                    checkImportedVideo(showTrim, ctx, s, nav, checking, err, selStart, selEnd, durMs)
                    // 工作文件是剪出来的才记裁剪区间（原片时间轴）；没剪或剪失败退回原片时从 0 起
                    val cut = err.value == null && AppState.videoUri != s
                    // Example: selection 3000–12000 ms with a successful cut stores 3000 and
                    // 12000. Without a cut, it stores 0 and the full duration.
                    AppState.trimStartMs = if (cut) selStart.value else 0L
                    AppState.trimEndMs = if (cut) selEnd.value else durMs.value
                }
            }
        }
        if (err.value != null) {
            // The error card sits on a translucent black scrim over the whole page.
            // ImportScreenContent returns a composable lambda that is invoked at once.
            Box(Modifier.fillMaxSize().background(Color(0x99000000)).padding(24.dp), contentAlignment = Alignment.Center) {
                ImportScreenContent(err, nav, feedbackOpen)()
            }
        }
        if (feedbackOpen.value) {
            // The sheet closes itself by clearing feedbackOpen.
            FeedbackSheet(TroubleReport.Scene.IMPORT_REJECTED, 0) { feedbackOpen.value = false }
        }
    }
}

/**
 * Thumbnail count; it also sizes the thumbs list, so both always agree.
 */
private const val THUMBS = 8

/** 拖动预览用的帧：取最近的关键帧（快），缩放到 dw×dh 以内；取不到为 null。 */
fun scrubFrameBitmap(mmr: MediaMetadataRetriever, ms: Long, dw: Int, dh: Int): Bitmap? = runCatching {
    // API 27 and above return a frame scaled to dw×dh; older versions return the full-size sync
    // frame unscaled. Milliseconds are converted to microseconds, and any exception yields null.
    if (Build.VERSION.SDK_INT >= 27)
        mmr.getScaledFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, dw, dh)
    else mmr.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
}.getOrNull()

/** 视频轨关键帧的时间（毫秒）：逐个 seek 到下一个关键帧，时间不再前进就停。 */
private fun keyframeTimesMs(ctx: Context, uri: Uri): LongArray {
    // The extractor is released in finally whether listing succeeds or not.
    val ex = MediaExtractor()
    return try {
        ex.setDataSource(ctx, uri, null)
        val vi = ex.videoTrack() ?: return LongArray(0)
        ex.selectTrack(vi)
        val out = ArrayList<Long>()
        var t = 0L
        while (true) {
            // SEEK_TO_NEXT_SYNC lands on the first sync sample at or after t, and t = k + 1 pushes
            // the next seek past the one just found. Example: sync samples at 0, 2000000 and
            // 4000000 µs give 0, 2000 and 4000 ms. The loop ends once the reported time goes
            // backwards, as with -1 at end of stream.
            ex.seekTo(t, MediaExtractor.SEEK_TO_NEXT_SYNC)
            val k = ex.sampleTime
            if (k < t) break
            out += k / 1000; t = k + 1
        }
        out.toLongArray()
    } catch (e: Throwable) {
        LongArray(0)
    } finally {
        runCatching { ex.release() }
    }
}
