/*
 * Shows the scrub position as a time label at the top centre of the enclosing Box, only while
 * scrubMs is zero or more.
 */
package com.jaldanor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun androidx.compose.foundation.layout.BoxScope.MediaFrameOverlay(scrubMs: MutableState<Long>) {
    // A negative scrubMs means no scrub is in progress, so nothing is drawn.
    if (scrubMs.value >= 0) {
        // The 999.dp corner radius is larger than half the label height, which turns the label
        // into a pill. The 0xCC alpha keeps the dark background partly translucent over the frame.
        Text(
            TrimLogic.fmtMs(scrubMs.value),
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                .clip(RoundedCornerShape(999.dp)).background(Color(0xCC141414))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    )
    }
}
