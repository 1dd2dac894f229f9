/*
 * Defines each editable style tool with its title, hint, option labels, default index and
 * stored-value offset, and says which tools can be previewed and which belong to each tab.
 */
package com.jaldanor.app

/**
 * 风格编辑项：标题、说明、选项列表、默认下标与存储基数。
 */
enum class StyleTool(
    val title: String,     // 标题（摘要中显示）
    val hint: String,      // 说明文字
    val options: List<String>,
    val defaultIdx: Int,
    /** 存储下标基数：存储值 = 选项下标 + storeBase，解析时减回。 */
    val storeBase: Int = 0,
) {
    SUBJECT_SIZE("人物大小", "调节主角在画面中的大小占比",
        listOf("小", "中", "大"), 2),
    MOTION("运镜", "画面随音乐节拍缩放运镜",
        listOf("关", "开"), 1),
    NEIGHBOR_MASK("旁人打码", "给视频中其他人打码的方式",
        listOf("关", "脸部打码", "背景虚化"), 1),
    FACE_COVER("主角挡脸", "表情管理失败的话可以开启挡脸",
        listOf("关", "开"), 0),
    END_FADE("结尾淡出", "结尾声音是否渐渐淡出",
        listOf("关", "开"), 1),
    /**
     * QUALITY alone sets storeBase to 1, so its stored value is the index plus one; "低" at index 2
     * is saved as 3.
     */
    QUALITY("画质", "成片清晰度越高，文件会越大",
        listOf("高", "中", "低"), 0, 1),
    // ── 横屏 tab ──
    SPOT("聚光", "主角聚光的形状",
        listOf("椭圆", "竖带"), 0),
    BG_BLUR("背景虚化", "旁人虚化的程度",
        listOf("轻", "中", "重"), 0),
    FG_BRIGHT("主角提亮", "主角被提亮的强度",
        listOf("弱", "强"), 0);

    /** 可预览：除运镜、结尾淡出、画质之外的项。 */
    val previewable: Boolean get() =
        this !== MOTION && this !== END_FADE && this !== QUALITY

    companion object {
        /**
         * END_FADE and QUALITY appear in both lists, and a config keeps one value per tool, so
         * changing either under one tab also changes it under the other.
         */
        val VERTICAL = listOf(SUBJECT_SIZE, MOTION, NEIGHBOR_MASK, FACE_COVER, END_FADE, QUALITY)
        val LANDSCAPE = listOf(SPOT, BG_BLUR, FG_BRIGHT, END_FADE, QUALITY)
        fun forTab(vertical: Boolean) = if (vertical) VERTICAL else LANDSCAPE
    }
}
