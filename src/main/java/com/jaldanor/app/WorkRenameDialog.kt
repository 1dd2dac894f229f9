/*
 * Compose UI for naming a work: a pop-up menu anchored to a screen rectangle that offers a rename
 * action, a rename dialog that edits and saves the name, and the caption row that shows the name
 * beside its tags. The menu records its full-window content's screen bounds, then
 * workRenameMenuOffset turns the anchor into a content-local offset once the menu's size is known.
 * The dialog keeps name, saving and error flags in remembered states, and save() changes them from
 * a coroutine. WorkCaptionRow measures the caption and tags first, then decides whether the tags
 * fit and how wide the ellipsised caption may be.
 */
package com.jaldanor.app

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun WorkRenameMenu(anchorOnScreen: Rect, onDismiss: () -> Unit, onRename: () -> Unit) {
  // Both properties off let the content span the whole window, so a tap anywhere outside the menu
  // reaches the dismissing box, and the content's screen origin is measured rather than assumed.
  Dialog(
    onDismissRequest = onDismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
  ) {
    val view = LocalView.current
    // Stays null until the box is first positioned; the menu content draws nothing until then.
    val contentOrigin = remember { mutableStateOf<Rect?>(null) }
    // The full-size clickable dismisses on taps outside the menu, while the menu's own clickable
    // takes taps on itself.
    BoxWithConstraints(
      Modifier.fillMaxSize()
        .onGloballyPositioned { contentOrigin.value = workBoundsOnScreen(it, view) }
        .clickable(onClick = onDismiss)
        .semantics { contentDescription = "关闭作品菜单" }
    ) {
      WorkRenameMenuContent(anchorOnScreen, onRename, contentOrigin)
    }
  }
}

// The single-item menu ("重命名"), placed by workRenameMenuOffset once the menu and the dialog
// content have been measured and positioned.
@Composable
private fun BoxWithConstraintsScope.WorkRenameMenuContent(
  anchorOnScreen: Rect,
  onRename: () -> Unit,
  contentOrigin: MutableState<Rect?>
) {
  // Starts at zero, so the first placement clamps with a zero-sized menu; onSizeChanged then
  // stores the real size and the offset lambda reads it again.
  val menuSize = remember { mutableStateOf(IntSize.Zero) }
  // Returning early skips the menu until the dialog content's screen origin is known, since the
  // offset would otherwise be computed against no origin.
  val origin = contentOrigin.value?.topLeft ?: return
  // The viewport is this BoxWithConstraints' maximum size in pixels, and clamping uses it.
  val viewport = with(LocalDensity.current) { IntSize(maxWidth.roundToPx(), maxHeight.roundToPx()) }
  Box(
    Modifier.offset {
      // Read inside the offset lambda, so a change to menuSize re-runs placement alone.
      workRenameMenuOffset(
        anchorOnScreen, origin, menuSize.value.width, menuSize.value.height, viewport.width, viewport.height
      )
    }.onSizeChanged { menuSize.value = it }
      .widthIn(min = 132.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
      .clickable(onClick = onRename).padding(horizontal = 18.dp, vertical = 13.dp)
  ) {
    Text("重命名", color = SD.ink, fontSize = 15.sp)
  }
}

@Composable
fun WorkRenameDialog(
  initialName: String,
  onDismiss: () -> Unit,
  onSave: suspend (String) -> Boolean,
  onSaved: () -> Unit
) {
  // The whole initial name starts selected, so typing replaces it.
  val name = remember { mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length))) }
  val saving = remember { mutableStateOf(false) }
  val saveError = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Recounted only when the text changes, not on cursor or selection moves.
  val count = remember(name.value.text) { WorkNamingPolicy.graphemeCount(name.value.text) }
  val canSaveState = WorkNamingPolicy.canSave(name.value, saving.value)
  Dialog(
    onDismissRequest = { if (!saving.value) onDismiss() },
    properties = DialogProperties(usePlatformDefaultWidth = false)
  ) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Turns true on the field's first positioning, which restarts the LaunchedEffect below so it
    // can request focus.
    val fieldLaidOut = remember { mutableStateOf(false) }
    Column(
      Modifier.fillMaxWidth().padding(horizontal = 28.dp).imePadding()
        .widthIn(max = 360.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
        .padding(20.dp).testTag("work_rename_dialog")
    ) {
      Text("重命名作品", Modifier.fillMaxWidth(), color = SD.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
      Spacer(Modifier.height(9.dp))
      Text("给这支舞起个好记的名字", Modifier.fillMaxWidth(), color = SD.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
      Spacer(Modifier.height(20.dp))
      Row(
        Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(9.dp)).background(SD.bg)
          .border(1.5.dp, SD.accent, RoundedCornerShape(9.dp)).padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        BasicTextField(
          name.value,
          {
            // Only a change of text clears the error; moving the cursor or selection keeps it.
            if (it.text != name.value.text) saveError.value = false
            name.value = it
          },
          Modifier.weight(1f).focusRequester(focusRequester)
            .onGloballyPositioned { fieldLaidOut.value = true }
                    .testTag("work_name_input").semantics { contentDescription = "作品名称" },
        enabled = !saving.value,
          textStyle = TextStyle(color = SD.ink, fontSize = 15.sp),
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = {
            save(scope, name, saving, onSaved, onSave, saveError)
          }),
          singleLine = true,
          cursorBrush = SolidColor(SD.accent),
          decorationBox = WorkRenameDecorationBox(name)
        )
        // Clearing empties the text, drops any save error and puts focus back in the field.
        Box(Modifier.size(40.dp, 44.dp).clickable(enabled = !saving.value) {
          name.value = TextFieldValue("")
          saveError.value = false
          focusRequester.requestFocus()
        }.semantics { contentDescription = "清空名称" }, contentAlignment = Alignment.Center) {
          Text("⊗", color = SD.sub, fontSize = 18.sp)
        }
      }
      Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp), verticalAlignment = Alignment.Top) {
        Text(
          when {
            // The length message wins over the save error when both apply.
            count > WorkNamingPolicy.MAX_GRAPHEMES -> "名称最多 30 个字符"
            saveError.value -> "名称未保存，请重试。"
            else -> ""
          },
          Modifier.weight(1f), color = Color(0xFFC33F34), fontSize = 11.sp
        )
        Text(
          "$count / 30",
          Modifier.padding(start = 4.dp).testTag("work_name_count"),
          color = if (count > WorkNamingPolicy.MAX_GRAPHEMES) Color(0xFFC33F34) else SD.sub, fontSize = 11.sp
        )
      }
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Cancel is disabled while saving, in line with the dismiss request guard.
        RenameAction("取消", Modifier.weight(1f), !saving.value, false, onDismiss)
        RenameAction(
          if (saving.value) "保存中…" else "保存", Modifier.weight(1f), canSaveState, true
        ) { save(scope, name, saving, onSaved, onSave, saveError) }
      }
    }
    // On its first run the flag is false and focusNameInput returns at once; when the field is
    // laid out the key changes and the effect runs again and focuses.
    LaunchedEffect(fieldLaidOut.value) {
      focusNameInput(focusRequester, keyboard, fieldLaidOut)
    }
  }
}

// Shows the placeholder under the field while the name is empty.
private fun WorkRenameDecorationBox(
  name: MutableState<TextFieldValue>
): @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
    // Drawn before innerTextField, so the cursor and typed text sit on top of the placeholder.
    if (name.value.text.isEmpty()) Text("输入作品名称", color = SD.sub, fontSize = 15.sp)
    innerTextField()
  }
}

// Focus can be requested only once the field is laid out; the caller's effect runs again then.
private fun focusNameInput(
  fr: FocusRequester,
  keyboard: SoftwareKeyboardController?,
  fieldLaidOut: MutableState<Boolean>
) {
  if (!fieldLaidOut.value) return
  fr.requestFocus()
  keyboard?.show()
}

/**
 * Shared by the Done key and the save button, so both paths go through one guard.
 */
private fun save(
  scope: CoroutineScope,
  name: MutableState<TextFieldValue>,
  saving: MutableState<Boolean>,
  onSaved: () -> Unit,
  onSave: suspend (String) -> Boolean,
  saveError: MutableState<Boolean>
) {
  // saving is set true below before the coroutine starts, and it is passed to canSave here, so a
  // second tap in the same frame goes through the same check.
  if (!WorkNamingPolicy.canSave(name.value, saving.value)) return
  saving.value = true
  // The text is captured now, so the submitted value is what was on screen when save was pressed.
  val value = name.value.text
  scope.launch {
    // A failed save counts the same as a rejected one.
    val ok = runCatching { onSave(value) }.getOrDefault(false)
    // Cleared before the outcome is handled, so the field and buttons are enabled again if the
    // save fails.
    saving.value = false
    if (ok) onSaved() else saveError.value = true
  }
}

/**
 * The primary button fades its accent to 40% alpha when disabled; the other keeps its soft
 * background either way and shows only that clicks are ignored.
 */
@Composable
private fun RenameAction(text: String, modifier: Modifier, enabled: Boolean, primary: Boolean, onClick: () -> Unit) {
  Box(
    modifier.height(44.dp).clip(RoundedCornerShape(10.dp))
      .background(if (primary) SD.accent.copy(alpha = if (enabled) 1f else .4f) else SD.soft)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center
  ) { Text(text, color = if (primary) Color.White else SD.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun WorkCaptionRow(w: WorkItem) {
  // With no custom name, the creation time is shown as month, day and 24-hour time in Chinese
  // format.
  val display = w.customName ?: SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(w.createdAt))
  // Makes the row at least one 16sp line tall even if every measured child is shorter.
  val minSingleLineHeight = with(LocalDensity.current) { 16.sp.roundToPx() }
  SubcomposeLayout(
    Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 7.dp).testTag("work_info_${w.id}")
  ) { constraints ->
    val full = subcompose("measureCaption") { WorkCaptionFullCaption(display) }
      .first().measure(Constraints())
    // Measured with unbounded constraints to get the tags' natural width; it is never placed.
    val tagsForMeasure = subcompose("measureTags") { WorkCaptionMeasuredTags(w) }
      .first().measure(Constraints())
    // The sample tag keeps the row at a tag's height even when this work has no tags.
    val metrics = subcompose("tagMetrics", tagMetricsLambda())
      .first().measure(Constraints())
    val rowHeight = maxOf(
      minSingleLineHeight,
      full.height,
      tagsForMeasure.height,
      metrics.height
    )
    // No gap is reserved when the tag row is empty; for example, a work with neither output
    // measures 0 wide.
    val gap = if (tagsForMeasure.width > 0) 3.dp.roundToPx() else 0
    // Tags are shown only when they fit beside the full caption.
    val showTags = tagsForMeasure.width > 0 &&
      workTagsFit(full.width, tagsForMeasure.width, gap, constraints.maxWidth)
    // A separate slot is composed for the tags that are placed, and only when they fit.
    val visibleTags = if (showTags) {
      subcompose("visibleTags") { WorkCaptionTags(w) }
        .first().measure(Constraints())
    } else null
    // Width left for the caption; for example, maxWidth 300 with tags 60 wide and a gap of 3
    // leaves 237, and it never goes below 0.
    val available = (constraints.maxWidth - if (showTags) tagsForMeasure.width + gap else 0)
      .coerceAtLeast(0)
    // Bounding the width makes the ellipsis take effect, and the height cap keeps it inside the
    // row.
    val caption = subcompose("caption") { WorkCaptionText(display, w) }
      .first().measure(Constraints(maxWidth = available, maxHeight = rowHeight))
    layout(constraints.maxWidth, rowHeight) {
      // Centred vertically; a 16px caption in a 20px row sits at y 2.
      caption.placeRelative(0, (rowHeight - caption.height) / 2)
      // Tags are right-aligned: their x is the row width minus their own width.
      visibleTags?.placeRelative(
        constraints.maxWidth - visibleTags.width,
        (rowHeight - visibleTags.height) / 2
      )
    }
  }
}

// Caption as one unbroken line, measured for its natural width.
@Composable
private fun WorkCaptionFullCaption(display: String) {
  Text(display, color = SD.ink, fontSize = 12.sp, maxLines = 1, softWrap = false)
}

// The caption that is shown, ellipsised to the width left beside the tags.
@Composable
private fun WorkCaptionText(display: String, w: WorkItem) {
  Text(
    display, Modifier.testTag("work_caption_${w.id}"),
    color = SD.ink, fontSize = 12.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis
  )
}

// The same tag row as WorkCaptionTags, composed only to measure its width.
@Composable
private fun WorkCaptionMeasuredTags(w: WorkItem) = WorkCaptionTags(w)

// One tag per output the work holds: 竖屏 and/or 横屏.
@Composable
private fun WorkCaptionTags(w: WorkItem) {
  Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
    // Each tag appears only when its output is non-null, so the row may hold zero, one or two
    // tags.
    if (w.vertical != null) WorkTag("竖屏")
    if (w.horizontal != null) WorkTag("横屏")
  }
}

// A sample tag, so the row keeps a tag's height even when a work shows none.
private fun tagMetricsLambda(): @Composable () -> Unit = { WorkTag("竖屏") }

@Composable
private fun WorkTag(text: String) {
  Text(
    text, Modifier.clip(RoundedCornerShape(4.dp)).background(Color.White).padding(horizontal = 4.dp, vertical = 1.dp),
    color = SD.sub, fontSize = 10.sp
  )
}

/**
 * boundsInRoot is relative to the view's root, so adding the view's screen location gives screen
 * coordinates to compare with the anchor.
 */
internal fun workBoundsOnScreen(coordinates: LayoutCoordinates, view: View): Rect {
  val origin = IntArray(2)
  view.getLocationOnScreen(origin)
  return coordinates.boundsInRoot().translate(
    Offset(origin[0].toFloat(), origin[1].toFloat())
  )
}

// Places the menu below the anchor, clamped to stay inside the viewport with a margin.
internal fun workRenameMenuOffset(
  anchorOnScreen: Rect,
  contentOriginOnScreen: Offset,
  menuWidth: Int,
  menuHeight: Int,
  viewportWidth: Int,
  viewportHeight: Int,
  edgeInset: Int = 8,
  anchorDrop: Int = 44,
  viewportMargin: Int = 16
): IntOffset {
  // Largest x and y that keep the whole menu inside the viewport, floored at 0 for a menu larger
  // than the viewport.
  val bottomLimit = (viewportHeight - menuHeight).coerceAtLeast(0)
  val rightLimit = (viewportWidth - menuWidth).coerceAtLeast(0)
  // Margins are capped at half the free space so the clamp range never inverts; a rightLimit of 20
  // gives a side margin of 10 and a range of 10 to 10.
  val topMargin = viewportMargin.coerceIn(0, bottomLimit / 2)
  val sideMargin = viewportMargin.coerceIn(0, rightLimit / 2)
  // Anchor positions are in screen space, so subtracting the content origin gives coordinates
  // local to the dialog content.
  val desiredX = anchorOnScreen.left + edgeInset - contentOriginOnScreen.x
  val desiredY = anchorOnScreen.top + anchorDrop - contentOriginOnScreen.y
  // For a 400x800 viewport with a 132x48 menu, an anchor at (300, 100) and origin (0, 0), x 308
  // clamps to 252 (268 - 16) and y 144 stays as is.
  return IntOffset(
    desiredX.roundToInt().coerceIn(sideMargin, rightLimit - sideMargin),
    desiredY.roundToInt().coerceIn(topMargin, bottomLimit - topMargin)
  )
}
