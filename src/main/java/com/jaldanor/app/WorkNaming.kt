package com.jaldanor.app

/**
 * 说明文字与标签（含间距）能否在可用宽度内并排（纯函数，可测、无 Compose 依赖）。
 * 用 Long 求和，避免宽度相加溢出。
 */
fun workTagsFit(captionWidth: Int, tagsWidth: Int, gap: Int, availableWidth: Int): Boolean =
    captionWidth.toLong() + tagsWidth + gap <= availableWidth
