/*
 * Draws a column of style-tool buttons pinned to the right edge and, while a tool is open, a
 * floating options panel just left of it. StyleOverlay keeps remembered layout state: the
 * overlay's root-space top and height, each button's root-space top, and the panel's measured
 * height. It uses these to line the panel up with the tapped button while keeping it inside the
 * overlay. Taps leave through callbacks: a rail tap calls onToggle, or onLocked while lockedBy is
 * set; an option chip calls onPick with the tool and option index; the × mark and the full-screen
 * backdrop call onClose. ToolIcon draws each tool's glyph on a 24-unit grid scaled to its canvas.
 */
package com.jaldanor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val TILE = 40.dp
/**
 * RAIL_W sets the width of each rail item and is also added to the panel's end padding, which
 * keeps the panel clear of the rail.
 */
private val RAIL_W = 52.dp
private val ITEM_GAP = 8.dp

@Composable
fun StyleOverlay(
    tools: List<StyleTool>,
    cfg: StyleConfig,
    tool: StyleTool?,
    isOpen: Boolean,
    lockedBy: String? = null,          // when set, the rail is greyed and taps go to onLocked
    onLocked: () -> Unit = {},
    railOffset: Dp = 0.dp,             // shift the rail left
    onToggle: (StyleTool) -> Unit,
    onPick: (StyleTool, Int) -> Unit,
    onClose: () -> Unit,
) {
    // These values are written from onGloballyPositioned callbacks, so the panel position always
    // uses sizes from the previous layout pass. panelH starts at 0, so the first clamp allows the
    // full box height until the panel has been measured.
    var boxTop by remember { mutableStateOf(0f) }
    var boxH by remember { mutableStateOf(0) }
    var panelH by remember { mutableStateOf(0) }
    val tops = remember { mutableStateMapOf<StyleTool, Float>() }

    Box(
        Modifier.fillMaxSize().onGloballyPositioned {
            // boxTop is subtracted from the buttons' root-space tops to turn them into offsets
            // inside this box.
            boxTop = it.positionInRoot().y; boxH = it.size.height
        },
        contentAlignment = Alignment.TopStart
    ) {
        // Tap anywhere to close the open panel.
        if (tool != null && lockedBy == null) {
            // This backdrop is emitted before the rail and the panel, so those siblings sit above
            // it and get their own taps first. It exists only while a tool is open and the rail is
            // unlocked. The tool key restarts the gesture detector whenever the open tool changes.
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(tool) { detectTapGestures(onTap = { onClose() }) }
            )
        }

        // Icon rail — pinned to the right edge, vertically centered. Scrolls internally if it
        // ever grows past the available height.
        Column(
            modifier = Modifier.align(Alignment.CenterEnd)
                .padding(end = 6.dp + railOffset)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(ITEM_GAP),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each button records its root-space top in tops each time it is placed. A tool that
            // has not been placed yet has no entry, and its lookup falls back to 0f.
            tools.forEach { t ->
                ToolButton(
                    tool = t,
                    highlighted = tool == t && lockedBy == null,
                    enabled = true,
                    dimmed = lockedBy != null,
                    modifier = Modifier.onGloballyPositioned { tops[t] = it.positionInRoot().y },
                    onClick = { if (lockedBy != null) onLocked() else onToggle(t) }
                )
            }
        }

        // Submenu — floats just LEFT of the rail, top aligned with the tapped button (clamped so it
        // stays inside the box). Hidden entirely while locked.
        val openTool = if (lockedBy != null) null else tool
        if (openTool != null) {
            // coerceAtLeast(0) stops the coerceIn range below from having its minimum above its
            // maximum, which would throw. If the panel is taller than the box, it is pinned to the
            // top. Example: boxH 2000 and panelH 600 give a maxTop of 1400.
            val maxTop = (boxH - panelH).coerceAtLeast(0).toFloat()
            // Example: a button at root y 900 in a box whose top is at 100 gives 800, which stays
            // as it is. A button at 1700 gives 1600, which is clamped to 1400.
            val desired = (tops[openTool] ?: 0f) - boxTop
            val ty = desired.coerceIn(0f, maxTop)
            // The rail's end padding is 6dp plus railOffset, so the panel's end padding of RAIL_W
            // + 10dp plus railOffset leaves a small gap between panel and rail. The measured
            // height fed into panelH is used for the next clamp.
            Box(
                modifier = Modifier.align(Alignment.TopStart)
                    .offset { IntOffset(0, ty.roundToInt()) }
                    .padding(start = 10.dp, end = RAIL_W + 10.dp + railOffset)
                    .onGloballyPositioned { panelH = it.size.height },
                contentAlignment = Alignment.TopStart
            ) {
                // The panel reports only an option index; the tool is added here before the index
                // is passed up.
                StylePanel(openTool, cfg, onPick = { onPick(openTool, it) }, onClose = onClose)
            }
        }
    }
}

@Composable
private fun ToolButton(tool: StyleTool, highlighted: Boolean, enabled: Boolean, dimmed: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Dimming only lowers the alpha to 0.4. Locking is signalled through dimmed, not through the
    // enabled flag.
    Column(modifier = modifier.width(RAIL_W).alpha(if (dimmed) 0.4f else 1f), horizontalAlignment = Alignment.CenterHorizontally) {
        // The enabled || dimmed test keeps a dimmed button clickable, so a tap on a locked rail
        // can still reach onLocked through onClick.
        Box(
            modifier = Modifier.size(TILE).clip(RoundedCornerShape(12.dp))
                .background(if (highlighted) SD.accent else Color(0x8C1C1C1C))
                .border(1.dp, if (highlighted) SD.accent else Color(0x29FFFFFF), RoundedCornerShape(12.dp))
                .clickable(enabled = enabled || dimmed, onClick = onClick),
            contentAlignment = Alignment.Center
        ) { ToolIcon(tool, Modifier.size(20.dp)) }
        Spacer(Modifier.height(2.dp))
        Text(
            tool.title, color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 1,
            style = LocalTextStyle.current.copy(shadow = Shadow(Color(0xD9000000), Offset(0f, 1f), 4f))
        )
    }
}

@Composable
private fun StylePanel(tool: StyleTool, cfg: StyleConfig, onPick: (Int) -> Unit, onClose: () -> Unit) {
    // A chip is shown as selected only when cfg.idx(tool) equals its index. A pick changes nothing
    // here, so the highlight moves only when the caller passes in an updated cfg.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(14.dp))
            .background(Color(0xCC101012))
            .border(1.dp, Color(0x29FFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 11.dp, vertical = 10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tool.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("×", color = Color(0x99FFFFFF), fontSize = 17.sp, modifier = Modifier.clickable(onClick = onClose).padding(horizontal = 6.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Each chip has weight 1f, so the options split the row width equally. With maxLines = 1,
        // long labels are cut off instead of wrapping.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            tool.options.forEachIndexed { i, opt ->
                val selected = cfg.idx(tool) == i
                Box(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (selected) SD.accent else Color(0x21FFFFFF))
                        .clickable { onPick(i) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(opt, color = if (selected) Color.White else Color(0xD6FFFFFF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(tool.hint, color = Color(0xA8FFFFFF), fontSize = 10.sp, lineHeight = 14.sp)
    }
}

@Composable
private fun ToolIcon(tool: StyleTool, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // s maps the 24-unit grid onto the smaller side of the canvas. Example: a 20dp icon at
        // density 2 is 40px wide, so s is about 1.667 and the stroke width is about 2.83px. On a
        // canvas that is not square, the drawing stays anchored at the top-left.
        val s = size.minDimension / 24f
        val sw = 1.7f * s
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // p converts a grid coordinate into a pixel Offset.
        fun p(x: Float, y: Float) = Offset(x * s, y * s)

        when (tool) {
            // Subject: framing rectangle + head circle + shoulders arc.
            StyleTool.SUBJECT_SIZE -> {
                drawRoundRect(Color.White, topLeft = p(4f, 3f), size = Size(16f * s, 18f * s),
                    cornerRadius = CornerRadius(2f * s, 2f * s), style = stroke)
                drawCircle(Color.White, radius = 2.3f * s, center = p(12f, 9f), style = stroke)
                // Arc angles run clockwise from the 3 o'clock position, so a 140° sweep starting
                // at 200° covers the top of the oval and reads as shoulders.
                drawArcStroke(p(8.5f, 15.6f), Size(7f * s, 5f * s), 200f, 140f, stroke)
            }
            StyleTool.MOTION -> {
                drawRoundRect(Color.White, topLeft = p(3f, 7f), size = Size(13f * s, 10f * s),
                    cornerRadius = CornerRadius(2f * s, 2f * s), style = stroke)
                drawPath(Path().apply { moveTo(16f * s, 10f * s); lineTo(21f * s, 7f * s); lineTo(21f * s, 17f * s); close() },
                    Color.White, style = stroke)
            }
            StyleTool.NEIGHBOR_MASK -> {
                drawCircle(Color.White, radius = 4f * s, center = p(12f, 9f), style = stroke)
                drawArcStroke(p(5f, 15f), Size(14f * s, 10f * s), 200f, 140f, stroke)
            }
            StyleTool.FACE_COVER -> {
                // head silhouette + two eyes + a smile
                drawCircle(Color.White, radius = 6f * s, center = p(12f, 10f), style = stroke)
                drawCircle(Color.White, radius = 0.55f * s, center = p(9.5f, 9.5f))
                drawCircle(Color.White, radius = 0.55f * s, center = p(14.5f, 9.5f))
                // A sweep from 20° to 160° covers the bottom of the oval, which forms the smile.
                drawArcStroke(p(9f, 10.6f), Size(6f * s, 4f * s), 20f, 140f, stroke)
            }
            StyleTool.END_FADE -> {
                // The four bars are spaced 5 units apart, and their alpha falls from 1 to 0.18
                // from left to right.
                listOf(4f to 1f, 9f to 0.6f, 14f to 0.33f, 19f to 0.18f).forEach { (x, a) ->
                    drawLine(Color.White.copy(alpha = a), start = p(x, 5f), end = p(x, 19f), strokeWidth = sw, cap = StrokeCap.Round)
                }
            }
            StyleTool.QUALITY -> drawPath(starPath(s), Color.White, style = stroke)
            StyleTool.SPOT -> {
                // The oval's 10-unit-wide bounding box starts at x 7, which centres it on x 12,
                // the same x as the two tick marks above and below.
                drawOvalStroke(p(7f, 4f), Size(10f * s, 16f * s), stroke)
                drawLine(Color.White, start = p(12f, 2f), end = p(12f, 4f), strokeWidth = sw, cap = StrokeCap.Round)
                drawLine(Color.White, start = p(12f, 20f), end = p(12f, 22f), strokeWidth = sw, cap = StrokeCap.Round)
            }
            StyleTool.BG_BLUR -> {
                drawCircle(Color.White, radius = 7f * s, center = p(12f, 12f), style = stroke)
                drawCircle(Color.White.copy(alpha = 0.5f), radius = 3.5f * s, center = p(12f, 12f), style = stroke)
            }
            StyleTool.FG_BRIGHT -> {
                drawCircle(Color.White, radius = 4f * s, center = p(12f, 12f), style = stroke)
                // Four short rays lie on the axes and four on the diagonals, all outside the
                // radius-4 circle.
                listOf(p(12f, 2f) to p(12f, 4f), p(12f, 20f) to p(12f, 22f), p(2f, 12f) to p(4f, 12f),
                    p(20f, 12f) to p(22f, 12f), p(5f, 5f) to p(6.4f, 6.4f), p(17.6f, 17.6f) to p(19f, 19f),
                    p(19f, 5f) to p(17.6f, 6.4f), p(6.4f, 17.6f) to p(5f, 19f))
                    .forEach { (a, b) -> drawLine(Color.White, start = a, end = b, strokeWidth = sw, cap = StrokeCap.Round) }
            }
        }
    }
}

/**
 * Both helpers always draw in white and never fill.
 */
private fun DrawScope.drawArcStroke(topLeft: Offset, size: Size, start: Float, sweep: Float, st: Stroke) =
    drawArc(Color.White, start, sweep, useCenter = false, topLeft = topLeft, size = size, style = st)

private fun DrawScope.drawOvalStroke(topLeft: Offset, size: Size, st: Stroke) =
    drawArc(Color.White, 0f, 360f, useCenter = false, topLeft = topLeft, size = size, style = st)

private fun DrawScope.starPath(s: Float): Path {
    // The array holds x,y pairs in grid units: ten points that alternate between outer tips and
    // inner corners, starting from the top tip.
    val pts = floatArrayOf(12f, 3f, 14.1f, 7.6f, 19f, 9f, 15f, 12.3f, 16f, 18f, 12f, 15.7f, 8f, 18f, 9f, 12.3f, 5f, 9f, 9.9f, 7.6f)
    val path = Path()
    path.moveTo(pts[0] * s, pts[1] * s)
    var i = 2
    // Starting at index 2 and stepping by 2 adds a line to each remaining point. close() then
    // joins the last point back to the top tip.
    while (i < pts.size) { path.lineTo(pts[i] * s, pts[i + 1] * s); i += 2 }
    path.close()
    return path
}
