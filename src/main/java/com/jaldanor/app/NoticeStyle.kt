package com.jaldanor.app

import androidx.compose.ui.graphics.Color

// Shared colours for the notice screens, so each composable doesn't redefine them.
internal object NoticeStyle {
    /**
     * Opaque colours written as ARGB literals; the leading 0xFF is full alpha.
     */
    val ink = Color(0xFF20211F)
    val muted = Color(0xFF81847E)
    val navigation = Color(0xFF50534D)
    // Links and success text take the app's link colour (the privacy notice's links).
    val link = SD.accentDeep
}
