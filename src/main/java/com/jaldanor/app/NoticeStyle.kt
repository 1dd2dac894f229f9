package com.jaldanor.app

import androidx.compose.ui.graphics.Color

// Shared colours for the notice screens, so each composable doesn't redefine them.
internal object NoticeStyle {
    /**
     * Opaque colours written as ARGB literals; the leading 0xFF is full alpha.
     */
    val Ink = Color(0xFF20211F)
    val Muted = Color(0xFF81847E)
    val Navigation = Color(0xFF50534D)
}
