/*
 * Builds the Compose pieces of the home screen's top area: a brand row with a title and a
 * replaceable trailing slot, a subtitle and an import button, header actions for membership and
 * settings, an empty-works placeholder and a full-screen backdrop. None of the functions keeps
 * state. Callers pass in flags and click lambdas, and every tap goes straight back out through
 * those lambdas.
 */
package com.jaldanor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits its spacers, row, texts and button directly into the calling layout with no container of
 * its own, so the caller decides how they stack. The default trailing slot is a 40dp app icon with
 * its semantics cleared, so screen readers skip it. Callers may pass other content in its place.
 */
@Composable
fun HomeBrandAndImport(
    trailingAction: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.app_icon),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clearAndSetSemantics { },
        )
    },
    onImport: () -> Unit,
) {
    Spacer(Modifier.height(19.dp))

    // The 44dp minimum keeps the row at least as tall as a 44dp touch target, even when the
    // trailing content is smaller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the width the trailing slot leaves, which pushes that slot
        // to the end of the row.
        Text(
            "Solo Dancing",
            modifier = Modifier.weight(1f),
            color = SD.ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        // The offset moves the slot 8dp right when it is drawn but does not change its measured
        // size, so its content sits closer to the edge.
        Row(
            modifier = Modifier.offset(x = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            trailingAction()
        }
    }

    Spacer(Modifier.height(2.dp))
    Text("多人舞蹈一键变直拍", color = SD.sub, fontSize = 14.sp)
    Spacer(Modifier.height(16.dp))

    PrimaryButton(
        text = "＋ 导入视频",
        onClick = onImport,
    )

    Spacer(Modifier.height(16.dp))
}

/**
 * Emits the crown and the gear into the caller's layout with no wrapper. The same enabled flag
 * goes to both, so one flag disables the pair together.
 */
@Composable
fun HomeHeaderActions(
    isMember: Boolean,
    enabled: Boolean = true,
    onMembership: () -> Unit,
    onSettings: () -> Unit,
) {
    MembershipCrown(
        unlocked = isMember,
        enabled = enabled,
        onClick = onMembership,
    )

    // The gear accepts taps only while enabled is true; with false it is shown disabled.
    IconButton(
        onClick = onSettings,
        modifier = Modifier.size(44.dp),
        enabled = enabled,
    ) {
        SettingsGearIcon(color = SD.ink)
    }
}

@Composable
fun HomeEmptyWorks() {
    // Clip comes before background so the soft fill takes the 12dp rounded corners.
    Text(
        "生成的作品会出现在这里",
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SD.soft)
            .padding(vertical = 26.dp),
        color = SD.sub,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun HomeNoticeBackdrop() {
    // Covers the full available area with the background color and clears semantics, so it hides
    // what lies beneath without adding anything for accessibility services.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics { },
        color = SD.bg,
    ) {}
}

/** 设置入口的齿轮。 */
@Composable
fun SettingsGearIcon(color: Color) {
    Icon(Icons.Outlined.Settings, contentDescription = "设置", Modifier.size(22.dp), tint = color)
}
