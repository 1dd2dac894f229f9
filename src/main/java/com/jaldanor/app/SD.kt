/*
 * Shared Compose colours that UI code refers to by name; every value is fully opaque ARGB.
 */
package com.jaldanor.app

import androidx.compose.ui.graphics.Color

// ═══════════════ 设计令牌(颜色) ═══════════════
object SD {
    val bg = Color(0xFFFAF9F7)
    val ink = Color(0xFF141414)
    val sub = Color(0xFF8C8C8C)
    val line = Color(0xFFEDEDEB)
    val soft = Color(0xFFF1F0ED)
    val accent = Color(0xFFFF7A00)
    val accentDeep = Color(0xFFE56A00)
    val mediaBlack = Color(0xFF000000)
}
