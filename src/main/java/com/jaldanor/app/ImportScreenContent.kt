/*
 * Renders a white rounded card reporting that a video cannot be processed, with the detail text
 * taken from err. All three state holders belong to the caller, so the card keeps no state of its
 * own. The main button clears err and pops back to the previous destination. The small link below
 * it only sets feedbackOpen to true, leaving the caller to react.
 */
package com.jaldanor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

class ImportScreenContent(
    private val err: MutableState<String?>,
    private val nav: NavController,
    private val feedbackOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // clip comes before background so the white fill follows the 18dp corners; padding comes
        // last, so it insets the content within the card.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(start = 18.dp, top = 18.dp, end = 16.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "这段视频处理不了",
                modifier = Modifier.fillMaxWidth(),
                color = SD.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // Requires err.value to be non-null whenever the card composes; a null here throws
            // NullPointerException.
            Text(err.value!!, color = SD.sub, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            // Clears the shared error before leaving, so it does not persist after the pop.
            PrimaryButton("换个视频", modifier = Modifier.fillMaxWidth(), onClick = {
                err.value = null
                nav.popBackStack()
            })
            // clickable comes before padding, so the 11dp top gap is part of the tap target.
            Text(
                "点此反馈",
                color = Color(0xFFB7B7B4),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { feedbackOpen.value = true }
                    .padding(top = 11.dp),
            )
        }
    }
}
