/*
 * Holds the small agreements-and-privacy label as a single RowScope lambda, built once when the
 * object initializes.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsPrivacyNotice {

    val agreementsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "协议与隐私",
            fontSize = 12.sp,
            color = SD.sub,
        )
    }
}
