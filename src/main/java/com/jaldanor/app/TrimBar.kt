/*
 * Draws a video trim bar: a strip of thumbnail frames, dimmed areas outside the selected start–end
 * range, an accent border with two handles, an optional playhead and a timecode label shown while
 * a handle is dragged. Screen positions come from a linear mapping of milliseconds onto the track
 * between the two handle widths, and back again for touch. A drag that starts within one handle
 * width of a handle moves that handle; any other drag or a tap seeks. The bar never changes the
 * range itself; it reports times through onDrag, onDragEnd and onSeek and redraws from the startMs
 * and endMs the caller passes back.
 */
package com.jaldanor.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun TrimBar(
    durMs: Long, startMs: Long, endMs: Long, thumbs: List<Bitmap?>,
    onDrag: (isStart: Boolean, newMs: Long) -> Unit,
    onDragEnd: (isStart: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    playheadMs: Long = -1L,
    onSeek: ((Long) -> Unit)? = null,
) {
    // A zero or negative duration draws nothing, which also keeps the divisions by durMs in the
    // mappings below finite.
    if (durMs <= 0) return
    val density = LocalDensity.current
    val handleW = 12.dp
    // Three states: null when no handle is held, true for the start handle, false for the end
    // handle.
    var dragging by remember { mutableStateOf<Boolean?>(null) }
    var seeking by remember { mutableStateOf(false) }
    // The pointerInput blocks below restart only when durMs changes, so they read the range and
    // callbacks through these holders to see current values instead of those captured when the
    // gesture loop began.
    val curStart by rememberUpdatedState(startMs)
    val curEnd by rememberUpdatedState(endMs)
    val curOnDrag by rememberUpdatedState(onDrag)
    val curOnDragEnd by rememberUpdatedState(onDragEnd)
    val curOnSeek by rememberUpdatedState(onSeek)

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().height(44.dp).systemGestureExclusion()
    ) {
        val barW = with(density) { maxWidth.toPx() }
        val handlePx = with(density) { handleW.toPx() }
        // The track leaves one handle width free at each side; coerceAtLeast(1f) keeps xToMs from
        // dividing by zero when the bar is narrower than two handles.
        val trackW = (barW - handlePx * 2).coerceAtLeast(1f)

        // Example: barW 312px and handlePx 36 give trackW 240; with durMs 10000, ms 2500 maps to
        // 36 + 240 * 0.25 = 96.
        fun msToX(ms: Long) = handlePx + trackW * ms / durMs.toFloat()
        // Inverse of msToX, with no clamping: x = 96 in the example gives 2500, and x left of the
        // track gives a negative value.
        fun xToMs(x: Float) = (((x - handlePx) / trackW) * durMs).toLong()

        val startX = msToX(startMs)
        val endX = msToX(endMs)
        val r = 7.dp
        val filmShape = RoundedCornerShape(r)

        // ---- Thumbnail film strip (full width; cut regions are dimmed below) ----
        Row(
            modifier = Modifier
                .matchParentSize()
                .padding(horizontal = handleW, vertical = 3.dp)
                .clip(filmShape),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Every slot gets equal weight, so any number of thumbnails shares the width evenly; a
            // null entry becomes a plain placeholder box, and an empty list leaves the row empty.
            thumbs.forEach { t ->
                if (t != null)
                    Image(
                        bitmap = t.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                else
                    Box(Modifier.weight(1f).fillMaxHeight().background(SD.soft))
            }
        }

        // ---- Dim the cut regions OUTSIDE selected range ----
        val barColor = SD.bg.copy(alpha = 0.75f)
        // The half-pixel tolerance skips the left dim box when the start sits at, or within
        // rounding of, the track's left end.
        if (startX > handlePx + 0.5f)
            Box(
                Modifier.offset(x = handleW)
                    .width(with(density) { (startX - handlePx).toDp() })
                    .fillMaxHeight()
                    .padding(vertical = 3.dp)
                    .background(barColor)
            )
        // Right end of the track, where the end handle begins when endMs equals durMs.
        val trackRight = barW - handlePx
        if (endX < trackRight - 0.5f)
            Box(
                Modifier.offset { IntOffset(endX.roundToInt(), 0) }
                    .width(with(density) { (trackRight - endX).toDp() })
                    .fillMaxHeight()
                    .padding(vertical = 3.dp)
                    .background(barColor)
            )

        // ---- Selection rectangle border (between the two handles) ----
        Box(
            modifier = Modifier
                .offset { IntOffset((startX - handlePx).roundToInt(), 0) }
                .width(with(density) { (endX - startX + handlePx * 2).toDp() })
                .fillMaxHeight()
                .border(2.5.dp, SD.accent, RoundedCornerShape(9.dp))
        )

        // ---- Handles: accent pill + white grip, placed by the handle's right edge ----
        @Composable
        fun Handle(rightEdgePx: Float, isStart: Boolean) {
            // Only the handle on the dragged side widens by 3dp and darkens; while dragging is
            // null, neither Boolean matches.
            val widened = dragging == isStart
            val hw = if (widened) handleW + 3.dp else handleW
            // The offset subtracts the current width, so the right edge stays put and a widened
            // handle grows leftwards.
            Box(
                modifier = Modifier
                    .offset { IntOffset((rightEdgePx - with(density) { hw.toPx() }).roundToInt(), 0) }
                    .width(hw)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (widened) SD.accentDeep else SD.accent),
                contentAlignment = Alignment.Center
            ) {
                // The white grip also lengthens while its handle is dragged.
                Box(Modifier.size(width = 2.5.dp, height = if (widened) 17.dp else 14.dp)
                    .clip(RoundedCornerShape(2.dp)).background(Color.White))
            }
        }
        // The start handle ends exactly at startX and the end handle starts exactly at endX, so
        // both sit outside the selected span and frame it from either side.
        Handle(startX, true)
        Handle(endX + handlePx, false)

        // ---- Playback playhead (vertical line tracking video time) ----
        if (playheadMs >= 0 && dragging == null) {
            // The playhead is clamped into the selection and hidden while a handle is dragged,
            // when the timecode label takes its place.
            val playX = msToX(playheadMs.coerceIn(startMs, endMs))
            Box(
                Modifier.align(Alignment.CenterStart)
                    .offset { IntOffset((playX - with(density) { 2.dp.toPx() }).roundToInt(), 0) }
                    .width(4.dp)
                    .requiredHeight(maxHeight + 12.dp)
                    .shadow(3.dp, RoundedCornerShape(2.dp))
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White)
            )
        }

        // ---- Timecode label above the dragged handle (only while dragging) ----
        dragging?.let { isStart ->
            val t = if (isStart) startMs else endMs
            // cx is the centre of the dragged handle; the 18dp shift to the left centres the label
            // over it, and the negative y offset lifts it 26dp above the bar.
            val cx = if (isStart) startX - handlePx / 2 else endX + handlePx / 2
            Box(
                Modifier.offset {
                    IntOffset(
                        (cx - with(density) { 18.dp.toPx() }).roundToInt(),
                        -with(density) { 26.dp.roundToPx() }
                    )
                }
            ) {
                Text(
                    TrimLogic.fmtMs(t),
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(SD.ink)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // ---- Touch: drag the handle nearest the finger, else seek the playhead; a tap seeks ----
        Box(
            Modifier.matchParentSize()
                .pointerInput(durMs) {
                    // Distances are measured to each handle's centre; a press within one handle
                    // width of either grabs the nearer, and any other press starts a seek drag.
                    detectDragGestures(
                        onDragStart = { pos ->
                            val dStart = abs(pos.x - (msToX(curStart) - handlePx / 2))
                            val dEnd = abs(pos.x - (msToX(curEnd) + handlePx / 2))
                            if (minOf(dStart, dEnd) <= handlePx) {
                                // On an exact tie the start handle is taken.
                                dragging = dStart <= dEnd
                            } else {
                                // Marks a seek drag so later movement keeps seeking instead of
                                // being ignored.
                                seeking = true
                                // Seeks at once to the press point, clamped to the current range,
                                // so the playhead jumps before the finger moves.
                                curOnSeek?.invoke(xToMs(pos.x).coerceIn(curStart, curEnd))
                            }
                        },
                        onDragEnd = {
                            dragging?.let { curOnDragEnd(it) }
                            dragging = null
                            seeking = false
                        },
                        onDragCancel = {
                            dragging?.let { curOnDragEnd(it) }
                            dragging = null
                            seeking = false
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            val isStart = dragging
                            if (isStart != null) {
                                // The raw, unclamped time goes to the caller, which decides the
                                // limits; the handle moves only once the caller passes a new
                                // startMs or endMs back in.
                                curOnDrag(isStart, xToMs(change.position.x))
                            } else if (seeking) {
                                // Seek drags keep the playhead inside the current selection.
                                curOnSeek?.invoke(xToMs(change.position.x).coerceIn(curStart, curEnd))
                            }
                        }
                    )
                }
                .pointerInput(durMs) {
                    // Taps are detected in a separate pointerInput, and every tap seeks, even one
                    // that lands on a handle.
                    detectTapGestures { pos ->
                        curOnSeek?.invoke(xToMs(pos.x).coerceIn(curStart, curEnd))
                    }
                }
        )
    }
}
