package com.jaldanor.app

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/** 生成中：启动渲染服务，显示进度、阶段与预计剩余时间；成了进成片页，没成给出原因和反馈入口。 */
@Composable
fun GeneratingScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val state by RenderService.state.collectAsState()
    var started by remember { mutableStateOf(false) }
    var pct by remember { mutableStateOf(0) }
    var stage by remember { mutableStateOf<String?>(null) }
    var eta by remember { mutableStateOf<String?>(null) }
    var feedback by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // 已在生成（如从通知点回来）就接着看；否则按这次点选的主角从头生成一件新作品
        if (RenderService.state.value != RenderService.State.RUNNING) {
            AppState.track = emptyList(); AppState.track2 = emptyList()
            AppState.outputVertical = null; AppState.outputHorizontal = null
            AppState.renderedStyleV = null; AppState.renderedStyleL = null
            AppState.workId = null; AppState.fromWork = false
            CustomStyle.active = StyleStore.load(ctx, AppState.videoUri)
            RenderService.start(ctx)
        }
        started = true
        // 显示进度只升不降；阶段文案有最短停留；剩余时间按进度速度估
        val gate = ProgressGate(); val etaOf = EtaEstimator(); val stages = StageCopy(AppState.effect != "horizontal")
        RenderService.progress.collect { p ->
            val now = SystemClock.elapsedRealtime()
            gate.update(p, now)
            pct = (gate.shown * 100).toInt()
            stage = stages.update(renderBudget?.currentPhase, now)
            eta = etaOf.update(gate.shown)
        }
    }
    if (started && state == RenderService.State.DONE) LaunchedEffect(Unit) {
        nav.navigate("preview") { popUpTo("generating") { inclusive = true } }
    }
    val failed = started && state == RenderService.State.FAILED
    Column(Modifier.fillMaxSize().background(SD.bg).safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        if (!failed) {
            CircularProgressIndicator(progress = pct / 100f, color = SD.ink, strokeWidth = 4.dp, modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(18.dp))
            Text("$pct%", color = SD.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(stage ?: "正在生成专属你的直拍视频…", color = SD.ink, fontSize = 14.sp)
            eta?.let { Text(it, color = SD.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
        } else {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
                .padding(start = 18.dp, top = 18.dp, end = 16.dp, bottom = 14.dp)) {
                Text("生成没成功", Modifier.fillMaxWidth(), color = SD.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(RenderService.errorMsg ?: "生成没有成功，请重试", color = SD.sub, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                PrimaryButton("返回重试", modifier = Modifier.fillMaxWidth()) { nav.popBackStack() }
            }
        }
        Text("点此反馈", color = Color(0xFFB7B7B4), fontSize = 11.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable { feedback = true }.padding(vertical = 11.dp))
    }
    if (feedback) FeedbackSheet(if (failed) TroubleReport.Scene.FAILED else TroubleReport.Scene.GENERATING, pct) { feedback = false }
}
