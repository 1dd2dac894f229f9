/*
 * Holds fixed pieces of the membership screen as lambda properties of an object, each built once
 * when the object initializes, so every caller passes Compose the same instance on each
 * recomposition. Lambdas with a RowScope receiver can be invoked only from a row-scoped slot; the
 * others fit any composable slot.
 */
package com.jaldanor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMembershipScreen {

    /**
     * Draws nothing, for a slot that must be filled but should stay empty.
     */
    val emptyContent: @Composable () -> Unit = {}

    @Suppress("DetektMagicNumber")
    val termsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "服务条款",
            color = SD.sub,
            fontSize = 11.sp,
        )
    }

    @Suppress("DetektMagicNumber")
    val privacyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "隐私政策",
            color = SD.sub,
            fontSize = 11.sp,
        )
    }

    /**
     * Modifier order matters here: clipping the 32dp box with a 16dp corner radius makes a circle,
     * the background then fills only that circle, and the later 7dp padding shrinks the glyph to
     * 32 − 2 × 7 = 18dp without shrinking the circle.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭会员面板",
            modifier = Modifier.size(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(SD.soft).padding(7.dp),
            tint = SD.sub,
        )
    }

    @Suppress("DetektMagicNumber")
    val backArrow: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹",
            color = SD.ink,
            fontSize = 30.sp,
        )
    }

    val codePlaceholder: @Composable () -> Unit = {
        Text(
            text = "输入或粘贴授权码",
            color = SD.sub,
        )
    }

    @Suppress("DetektMagicNumber")
    val purchaseChannelsLink: @Composable RowScope.() -> Unit = {
        Text(
            text = "还没有授权码？查看购买渠道 →",
            color = SD.accent,
            fontSize = 13.sp,
        )
    }

    /**
     * Neither label sets a color or size, so both take the content color and text style of the
     * enclosing slot.
     */
    val downloadLabel: @Composable RowScope.() -> Unit = { Text(text = "前往下载") }

    val laterLabel: @Composable RowScope.() -> Unit = { Text(text = "稍后") }
}
