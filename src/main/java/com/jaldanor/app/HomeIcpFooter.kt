/*
 * Renders a one-line, centered footer with a registration number, a separator and an open-source
 * license label, all shrunk together so the line fits the width it gets. When interactive, the
 * number opens an external page through openCommercialLink and the label becomes
 * OpenSourceLicenseEntry; otherwise both are plain text.
 */
package com.jaldanor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the number, the separator and the plain license label so all three look alike.
 */
private val footerTextColor = Color(0xFFC2C1BC)

@Composable
fun HomeIcpFooter(
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
) {
    val context = LocalContext.current
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The measured string below joins this number, " | " and the license label. If any shown piece
    // changes, the measured string must change with it.
    val footerNumber = "京ICP备2026048075号-1A"
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Shrink the font so the whole footer line fits the available width.
        val naturalFooterWidth = textMeasurer.measure(
            text = "$footerNumber | 开源许可",
            style = TextStyle(fontSize = 11.sp),
        ).size.width
        // The 40dp keeps a margin for the row's paddings, and the floor of 1px keeps the font from
        // going zero or negative on tiny widths.
        val availableWidth = with(density) { (maxWidth - 40.dp).toPx().coerceAtLeast(1f) }
        // Scales 11sp by available over natural width, capped at 1. For example, at 300dp and
        // density 2, 520px available against 650px natural gives 0.8, so 8.8sp; wider screens stay
        // at 11sp.
        val footerFontSize = (11f * minOf(
            1f,
            availableWidth / naturalFooterWidth.coerceAtLeast(1),
        )).sp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 44dp minimum height keeps the tap area tall even when the font shrinks.
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .semantics {
                        contentDescription = "备案号 $footerNumber，点击打开备案查询系统"
                    }
                    .then(
                        if (interactive) {
                            Modifier.clickable(role = Role.Button) {
                                openCommercialLink(context, "https://beian.miit.gov.cn")
                            }
                        } else {
                            Modifier
                        },
                    )
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // With no wrapping and one line, the shrunk size is what keeps the number whole.
                Text(
                    footerNumber,
                    color = footerTextColor,
                    fontSize = footerFontSize,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            Text("|", Modifier.padding(horizontal = 4.dp), footerTextColor, fontSize = footerFontSize)
            if (interactive) {
                OpenSourceLicenseEntry(fontSize = footerFontSize)
            } else {
                Text("开源许可", Modifier.padding(horizontal = 4.dp), footerTextColor, fontSize = footerFontSize)
            }
        }
    }
}
