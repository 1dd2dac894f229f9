/*
 * Shows the purchase link's label, which changes once the store reports the device as unlocked.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class MembershipUnlockLabel(private val store: CommercialStore) {
    @Composable
    operator fun RowScope.invoke() {
        // Unlocked devices get a muted label; otherwise the accent colour draws attention.
        Text(
            if (store.unlocked) "同机恢复" else "购买授权码",
            color = if (store.unlocked) SD.sub else SD.accent,
            fontSize = 11.sp,
        )
    }
}
