/*
 * Builds the app root: the theme wraps a commercial store exposed through LocalCommercial, and a
 * privacy notice gate decides when the main content is composed.
 */
package com.jaldanor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.rememberNavController

/** 应用根：主题、商业状态、隐私提示门，门内是主内容。 */
@Composable
fun JaldaNorApp() {
    JaldaNorTheme {
        val context = LocalContext.current
        val store = remember { CommercialStore.get(context) }
        CompositionLocalProvider(LocalCommercial provides store) {
            PrivacyNoticeGate { MainAppContent(store) }
        }
    }
}

/** 导航宿主 + 会员面板 + 新版本提示；同意隐私提示后才同步额度。 */
@Composable
private fun MainAppContent(store: CommercialStore) {
    val nav = rememberNavController()
    NavHostContent(nav)()
    MembershipHost()
    CommercialVersionPrompt()
    // Keyed on the store, so the quota sync starts when this content enters composition, which
    // happens only inside the privacy gate.
    LaunchedEffect(store) { syncCommercialQuota(store) }
}
