package com.jaldanor.app

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: reading it without a provider throws.
 */
val LocalCommercial = staticCompositionLocalOf<CommercialStore> {
    error("Missing commercial store")
}
