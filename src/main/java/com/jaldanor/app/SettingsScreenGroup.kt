/*
 * Lists four top-level settings rows with dividers between them and passes each tap straight to
 * its matching callback, so navigation stays with the caller.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

private class SettingsScreenGroup(
    private val onAbout: () -> Unit,
    private val onLegal: () -> Unit,
    private val onFeedback: () -> Unit,
    private val onContact: () -> Unit
) {
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        SettingsRow("关于 Stepwise", onClick = onAbout)
        // Dividers go only between rows, which gives three for four rows, with none above the
        // first row or below the last.
        HorizontalDivider(color = SD.line)
        SettingsRow("法律信息", onClick = onLegal)
        HorizontalDivider(color = SD.line)
        SettingsRow("意见反馈", onClick = onFeedback)
        HorizontalDivider(color = SD.line)
        SettingsRow("联系我们", onClick = onContact)
    }
}
