/*
 * Reads string resources to decide whether the beta build has expired or is a diagnostic build,
 * and draws the full-screen expired page. The expiry check and the page are independent. The page
 * only takes an exit callback, and both its button and the system back gesture call that callback.
 */
package com.jaldanor.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 内测版到期判断：beta_expiry_ms > 0 且当前时间已到达该时间戳时返回 true。
 */
fun isBetaExpired(ctx: Context): Boolean {
    // toLong throws NumberFormatException if the resource text is not a decimal Long.
    val expiry = ctx.getString(R.string.beta_expiry_ms).toLong()
    // A value of 0 or less turns expiry off. For example, with expiry 1000 the build counts as
    // expired once currentTimeMillis reaches 1000, and the boundary value itself counts as
    // expired.
    return expiry > 0 && System.currentTimeMillis() >= expiry
}

/** 诊断构建开关，取自资源 diag_build。 */
fun isDiagBuild(ctx: Context): Boolean = ctx.getString(R.string.diag_build).toBoolean()

/** 到期页：极简"内测已结束"页，唯一操作是退出，返回键同样触发退出。 */
@Composable
fun BetaExpiredScreen(onExit: () -> Unit) {
    // While this screen is composed, the back gesture goes to onExit instead of the default back
    // behavior.
    BackHandler(onBack = onExit)
    Column(
        Modifier
            .fillMaxSize()
            .background(SD.bg)
            .statusBarsPadding()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A circular 72dp badge on a light tint that holds the clock icon at half its size.
        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFFFFEEDF)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.Schedule, null, Modifier.size(36.dp), tint = SD.accent)
        }
        Spacer(Modifier.height(24.dp))
        Text("内测已结束", color = SD.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(11.dp))
        Text(
            "请前往应用商店下载正式版本使用",
            color = SD.sub, fontSize = 14.sp, textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )
        Spacer(Modifier.height(40.dp))
        // The button and the back handler share onExit, so both ways out behave the same.
        PrimaryButton("退出", modifier = Modifier.fillMaxWidth(), onClick = onExit)
    }
}
