/*
 * Shows one settings row for the support email, and keeps no state of its own beyond the context
 * and callback it is given.
 */
package com.jaldanor.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.runtime.Composable

private class ContactScreenSupportRow(
    private val context: Context,
    private val onMessage: (String) -> Unit
) {
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        SettingsRow(
            text = "技术支持邮箱",
            subtitle = "support@app.example",
            contentDescription = "复制技术支持邮箱",
            icon = Icons.Outlined.ContentCopy,
            onClick = { onMessage(SupportContact.copyEmail(context)) }
        )
    }
}
