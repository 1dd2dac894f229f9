/*
 * Builds a feedback dialog in Compose. feedbackTagGroups maps each report scene to titled groups
 * of selectable labels. FeedbackForm lays those groups out with FlowRowTags, then adds a note
 * field and two send buttons. FeedbackSheet wraps the form in a dialog and owns the selected tags
 * and the note. The form only reports toggles, text edits and which button was tapped: true for
 * the email button and false for the other. On send, the sheet writes the tags and note into
 * TroubleReport, then calls TroubleReport.send, then dismisses.
 */
package com.jaldanor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * 按场景给出反馈标签分组（分组标题 + 可多选标签）。
 */
fun feedbackTagGroups(scene: TroubleReport.Scene): List<Pair<String, List<String>>> = when (scene) {
    // RESULT gives one group of six labels. FeedbackSheet also checks RESULT when it picks its
    // title.
    TroubleReport.Scene.RESULT ->
        listOf("哪里不对" to listOf("跟错人", "中途丢失", "模糊穿帮", "切到头脚", "运镜不稳", "其他"))
    // GENERATING and IMPORT_REJECTED each give two groups. The form renders the groups in list
    // order, so the first pair is shown on top.
    TroubleReport.Scene.GENERATING -> listOf(
        "现在是什么情况" to listOf("一直卡着不动", "太慢了"),
        "补充一下（可选）" to listOf("第一次遇到", "每次都这样", "中途切出去过")
    )
    // Several scenes reuse the same label text, but only one scene's groups are shown at a time.
    // So a picked label string can always be matched to a chip.
    TroubleReport.Scene.FAILED ->
        listOf("补充一下（可选）" to listOf("第一次遇到", "每次都这样", "换别的视频也失败"))
    TroubleReport.Scene.PICK ->
        listOf("卡在哪一步了" to listOf("看不到自己", "看到自己了，但点不了", "点不中，容易点到别人"))
    TroubleReport.Scene.IMPORT_REJECTED -> listOf(
        "这个视频哪来的" to listOf("自己拍的", "别人发我的", "网上下载的"),
        "补充一下（可选）" to listOf("第一次遇到", "换别的视频也不行")
    )
    TroubleReport.Scene.GENERAL -> listOf("反馈类型" to listOf("功能建议", "界面体验", "使用问题", "其他"))
}

@Composable
fun FeedbackSheet(scene: TroubleReport.Scene, progressPct: Int, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // picked is an immutable set that gets replaced on every toggle. Assigning the new set is what
    // triggers recomposition. remember keeps it only while FeedbackSheet stays in composition.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var note by remember { mutableStateOf("") }

    // A dismiss request from the dialog calls onDismiss directly, so nothing is sent and the
    // picked tags and note are discarded.
    Dialog(onDismissRequest = onDismiss) {
        Box {
            // Clip comes before background so the white fill follows the rounded corners. Padding
            // comes after verticalScroll, so the padding scrolls together with the content.
            Column(
                Modifier
                    // 内容超高时可滚动，键盘弹起时留出输入法空间
                    .clip(RoundedCornerShape(18.dp)).background(Color.White)
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(17.dp, 17.dp, 16.dp, 16.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                // RESULT gets its own heading; every other scene shares the second one.
                val title = if (scene == TroubleReport.Scene.RESULT) "帮我们把它做得更好" else "告诉我们发生了什么"
                Text(text = title, color = SD.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
                // The toggle below adds a label when it is absent and removes it when present. For
                // example, {跟错人} toggled with 跟错人 becomes the empty set. On send, tags and note
                // must be stored before TroubleReport.send is called, and the sheet closes only
                // after send returns.
                Spacer(Modifier.height(15.dp))
                // 标签 + 文字输入 + 按钮
                FeedbackForm(scene, picked, note,
                    onToggle = { l -> picked = if (picked.contains(l)) picked - l else picked + l },
                    onNoteChange = { note = it },
                    onSend = { copy ->
                        TroubleReport.tags = picked.toList(); TroubleReport.note = note
                        TroubleReport.send(ctx, scene, progressPct, copy, !AppState.fromWork, AppState.workId)
                        onDismiss()
                    })
            }
            // 右上角 ✕，放在最后以画在最上层
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp).size(26.dp)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                // The glyph sits inside a 26dp box, so the tap target is larger than the visible
                // ✕.
                Text(text = "✕", color = Color(0xFFB7B7B4), fontSize = 13.sp)
            }
        }
    }
}

/**
 * 反馈表单内容（标签 + 文字 + 发送 + 邮箱行），无标题无容器。文字/选中状态由调用方提升。
 * large 为 true 时用更大的字号、更高的输入框和描边样式的次要按钮。
 */
@Composable
fun FeedbackForm(scene: TroubleReport.Scene, picked: Set<String>, note: String,
                 onToggle: (String) -> Unit, onNoteChange: (String) -> Unit, onSend: (Boolean) -> Unit,
                 large: Boolean = false) {
    // The context is used only to read the feedback email string for the bottom line.
    val ctx = LocalContext.current
    // The same size is used for tag text, note text and the placeholder, so the three stay
    // consistent in each mode.
    val bodySp = if (large) 14.sp else 11.5.sp
    // Each group renders its label, then its chips, then an 11dp gap. The gap follows the last
    // group too, which separates the tags from the note field.
    for ((label, options) in feedbackTagGroups(scene)) {
        Text(text = label, fontSize = if (large) 14.sp else 10.sp, color = if (large) SD.sub else Color(0xFFA9A9A6),
            fontWeight = if (large) FontWeight.Medium else FontWeight.SemiBold)
        Spacer(Modifier.height(if (large) 8.dp else 6.dp))
        FlowRowTags(options, picked, onToggle, fontSize = bodySp); Spacer(Modifier.height(11.dp))
    }
    // maxLines caps the field's visible height at three lines but does not limit the note's
    // length. In large mode, heightIn keeps the field at least 85dp tall.
    OutlinedTextField(value = note, onValueChange = onNoteChange,
        modifier = Modifier.fillMaxWidth().then(if (large) Modifier.heightIn(min = 85.dp) else Modifier),
        placeholder = { Text("说两句（可选）…", color = Color(0xFFB7B7B4), fontSize = bodySp) },
        singleLine = false, maxLines = 3, shape = RoundedCornerShape(10.dp),
        textStyle = TextStyle(color = SD.ink, fontSize = bodySp, lineHeight = if (large) 22.sp else TextUnit.Unspecified),
        colors = if (large) OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFFD2D0CA), unfocusedBorderColor = Color(0xFFD2D0CA),
            focusedContainerColor = Color.White, unfocusedContainerColor = Color.White)
        else OutlinedTextFieldDefaults.colors())
    Spacer(Modifier.height(12.dp))
    // The primary button always reports true to onSend.
    PrimaryButton("发到我们的邮箱", modifier = Modifier.fillMaxWidth()) { onSend(true) }
    Spacer(Modifier.height(8.dp))
    // Only the control differs between modes: an outlined button when large, otherwise
    // GhostButton. Both report false.
    if (large) OutlinedButton(onClick = { onSend(false) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = SD.ink),
        border = BorderStroke(1.dp, SD.line), contentPadding = PaddingValues(0.dp, 12.dp)) {
        Text("用其他方式发送", fontSize = 14.sp)
    }
    else GhostButton("用其他方式发送", modifier = Modifier.fillMaxWidth()) { onSend(false) }
    Spacer(Modifier.height(11.dp))
    // The address comes from string resources, so the shown email follows the app's resource
    // configuration.
    Text(text = "邮箱 ${ctx.getString(R.string.feedback_email)}", fontSize = if (large) 12.sp else 10.sp,
        color = if (large) SD.sub else Color(0xFFB7B7B4), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}

/** 自动换行的多选标签网格（Row 折行） */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowTags(options: List<String>, picked: Set<String>, onToggle: (String) -> Unit, fontSize: TextUnit = 11.5.sp) {
    // FlowRow wraps chips onto new lines when they no longer fit, keeping 6dp gaps in both
    // directions.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        for (o in options) {
            // Selection is read from picked on each recomposition; the chip keeps no state of its
            // own.
            val sel = picked.contains(o)
            // A 999dp corner radius clamps to half the chip's height, which gives a pill shape at
            // any size. The semantics selected flag lets accessibility services announce the
            // chip's state.
            Box(Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (sel) SD.ink else Color.White)
                    .border(1.dp, if (sel) SD.ink else SD.line, RoundedCornerShape(999.dp))
                    .semantics { selected = sel }
                    .clickable { onToggle(o) }
                    .padding(11.dp, 5.dp)) {
                // maxLines = 1 keeps each label on one line, so a long label widens its chip
                // instead of wrapping.
                Text(o, color = if (sel) Color.White else Color(0xFF5A5A58), fontSize = fontSize, maxLines = 1)
            }
        }
    }
}
