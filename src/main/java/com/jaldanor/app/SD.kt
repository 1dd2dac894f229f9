package com.jaldanor.app

import androidx.compose.ui.graphics.Color

// ═══════════════ 设计令牌(颜色) ═══════════════
object SD {
    /**
     * The values are ARGB, and the leading FF makes every token fully opaque.
     */
    val Bg = Color(0xFFFAF9F7)
    val Ink = Color(0xFF141414)
    val Sub = Color(0xFF8C8C8C)
    val Line = Color(0xFFEDEDEB)
    val Soft = Color(0xFFF1F0ED)
    val Accent = Color(0xFFFF7A00)
    val AccentDeep = Color(0xFFE56A00)
    val MediaBlack = Color(0xFF000000)
}
