/*
 * Lays out three legal rows with dividers between them. The first two write a document key into
 * documentNameState, and the third sets licensesOpenState to true, so the caller reacts to those
 * state changes.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class LegalInformationScreenRows(
    private val documentNameState: MutableState<String?>,
    private val licensesOpenState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        SettingsRow("用户协议", onClick = { documentNameState.value = "TERMS" })
        HorizontalDivider(color = SD.line)
        // Each tap overwrites the earlier key, so only the last chosen document is held.
        SettingsRow("隐私政策", onClick = { documentNameState.value = "PRIVACY" })
        HorizontalDivider(color = SD.line)
        SettingsRow("第三方开源许可", onClick = { licensesOpenState.value = true })
    }
}
