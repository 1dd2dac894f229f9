package com.jaldanor.app

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 自动选帧：挑一帧把人检出来交给点名页；没认出人就照直说，给返回和反馈，不空等。 */
@Composable
fun AnalyzingScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scanning = remember { mutableStateOf(false) }
    var backdrop by remember { mutableStateOf<Bitmap?>(null) }
    var miss by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val uri = AppState.videoUri
        val r = if (uri == null) null else withContext(Dispatchers.IO) {
            backdrop = analyzingBitmap(ctx, uri)
            runCatching { pickFrame(ctx, uri, scanning) }.onFailure { Log.e("SDBENCH", "选帧失败", it) }.getOrNull()
        }
        TroubleReport.pickScene = r?.let {
            "选帧 mode=${it.mode} t=${it.timeMs}ms 扫描${it.scanned}帧 耗时${it.spentMs}ms 人数${it.boxes.size}"
        } ?: "选帧失败：没取到画面"
        if (r == null || r.boxes.isEmpty()) {
            miss = if (r == null) "没能读出这段视频的画面，换个视频再试试。" else "画面里没有认出人物，换一段有人出镜的视频再试试。"
            return@LaunchedEffect
        }
        AppState.analyzeFrame = r.bitmap
        AppState.analyzeBoxes = r.boxes
        // 帧时间在工作文件上，加回裁剪起点落到原片时间轴
        AppState.analyzeTimeMs = AppState.trimStartMs + r.timeMs
        found = true
    }
    // 跳转放回组合里做：上面的协程可能在后台线程上恢复，导航只能在主线程
    if (found) LaunchedEffect(Unit) { nav.navigate("pick") { popUpTo("analyzing") { inclusive = true } } }
    Box(Modifier.fillMaxSize().background(SD.mediaBlack)) {
        backdrop?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize().alpha(0.45f)) }
        val msg = miss
        if (msg == null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Color.White)
                Text(if (scanning.value) "正在挑一帧更清楚的画面…" else "正在找画面里的人…",
                    color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 14.dp))
            }
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
                    .padding(start = 18.dp, top = 18.dp, end = 16.dp, bottom = 14.dp),
            ) {
                Text("没找到可以跟拍的人", Modifier.fillMaxWidth(), color = SD.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(msg, color = SD.sub, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                PrimaryButton("返回", modifier = Modifier.fillMaxWidth()) { nav.popBackStack() }
                Text("点此反馈", color = Color(0xFFB7B7B4), fontSize = 11.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable { feedback = true }.padding(top = 11.dp))
            }
        }
    }
    if (feedback) FeedbackSheet(TroubleReport.Scene.PICK, 0) { feedback = false }
}
