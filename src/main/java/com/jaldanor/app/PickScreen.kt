/*
 * Lets the user tap detected people on the analysis frame to choose whom to follow, then writes
 * the choice into AppState and opens generation. Detection boxes are sorted by
 * pickScreenScoreComparator and drawn as normalized rectangles over the frame image. Each tap
 * toggles a box in a chosen list that is capped at one or two entries by the multi-subject flag.
 * Confirming merges the chosen boxes into one seed box, stores the individual seeds for two-person
 * picks, and copies the analysis time as the pick time.
 */
package com.jaldanor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/** 点名：在分析帧上点选主角（多主角开关开时最多两位），确认后去生成。 */
@Composable
fun PickScreen(nav: NavHostController) {
    val frame = AppState.analyzeFrame
    // The list is re-sorted only when the analyzeBoxes reference changes. The sorted index is also
    // the accessibility number, so "人物 1" is the first box in comparator order.
    val boxes = remember(AppState.analyzeBoxes) { AppState.analyzeBoxes.sortedWith(pickScreenScoreComparator) }
    var chosen by remember { mutableStateOf(listOf<Box>()) }
    var feedback by remember { mutableStateOf(false) }
    // The cap on selections. When a tap exceeds it, (chosen + b).takeLast(most) drops the oldest
    // pick, so with a cap of one a new tap replaces the previous choice.
    val most = if (FeatureFlags.multiSubject) 2 else 1
    Column(Modifier.fillMaxSize().background(SD.bg).safeDrawingPadding()) {
        TopBar("点选主角") { nav.popBackStack() }
        Text(if (most > 1) "点一下要跟拍的人，最多选两位" else "点一下要跟拍的人",
            color = SD.sub, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp))
        androidx.compose.foundation.layout.Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            // The box has the frame's aspect ratio, so maxWidth and maxHeight map normalized
            // coordinates directly. For example, x1 = 0.25 on a 400 dp wide area starts 100 dp
            // from the left edge.
            if (frame != null) BoxWithConstraints(Modifier.aspectRatio(frame.width.toFloat() / frame.height)) {
                Image(frame.asImageBitmap(), null, Modifier.fillMaxSize())
                // 分高的排前、编号小，最后画在最上层：重叠处先点中它
                boxes.withIndex().reversed().forEach { (i, b) ->
                    val on = b in chosen
                    androidx.compose.foundation.layout.Box(
                        Modifier.offset(maxWidth * b.x1, maxHeight * b.y1)
                            .size(maxWidth * (b.x2 - b.x1), maxHeight * (b.y2 - b.y1))
                            .border(2.dp, if (on) SD.accent else Color.White, RoundedCornerShape(6.dp))
                            .background(if (on) SD.accent.copy(alpha = 0.18f) else Color.Transparent)
                            .semantics { contentDescription = "人物 ${i + 1}" }
                            .clickable { chosen = if (on) chosen - b else (chosen + b).takeLast(most) }
                    )
                }
            }
        }
        // The button is enabled only when at least one box is chosen, so the minOf and maxOf calls
        // below never see an empty list.
        PrimaryButton("开始生成", enabled = chosen.isNotEmpty(), modifier = Modifier.padding(horizontal = 20.dp)) {
            // 种子框是所选各人的外包框（归一化坐标，原片与工作文件一致）；时间落在原片时间轴
            AppState.subjectSeed = Box(chosen.minOf { it.x1 }, chosen.minOf { it.y1 },
                chosen.maxOf { it.x2 }, chosen.maxOf { it.y2 }, chosen.maxOf { it.score })
            // The seed box spans all chosen boxes and takes their highest score. For example,
            // (0.1,0.2,0.3,0.6) and (0.5,0.1,0.7,0.5) give (0.1,0.1,0.7,0.6). The seed list is
            // kept only for two picks; a single pick leaves it null.
            AppState.subjectSeeds = chosen.takeIf { it.size > 1 }
            AppState.pickTimeMs = AppState.analyzeTimeMs
            nav.navigate("generating")
        }
        Text("点此反馈", color = Color(0xFFB7B7B4), fontSize = 11.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable { feedback = true }.padding(vertical = 11.dp))
    }
    // The sheet is composed after the Column, so it draws over the screen. Its close callback
    // clears the flag, which removes the sheet on the next recomposition.
    if (feedback) FeedbackSheet(TroubleReport.Scene.PICK, 0) { feedback = false }
}
