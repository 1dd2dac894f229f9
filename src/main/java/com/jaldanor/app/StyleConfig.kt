/*
 * Holds one chosen option index per style tool in an immutable map and reads any missing entry as
 * the tool's default, clamped into range. Edits go through with(), which returns a new copy.
 * forPreview() mixes a draft with the rendered config, while changedPreviewable() and sameOn()
 * compare two configs on a tool list. serialize() writes only non-default tools as
 * name=stored-value pairs, and parse() reverses it.
 */
package com.jaldanor.app

/**
 * 风格配置 —— 全局默认 + 按视频覆写，存本地（见 StyleStore）。
 *
 * 存储格式 name=idx（项名 + 下标），因此往列表里**新增一项不影响旧项**；
 * 但**删除某项**后，已存配置里的该条在解析时因找不到项名而被跳过。
 * storeBase：存储值 = 选项下标 + storeBase，解析时再减回。
 */
data class StyleConfig(private val picks: Map<StyleTool, Int> = emptyMap()) {

    /** 取某工具当前下标，自动兜底（防下标越界，如文案选项数变化） */
    fun idx(t: StyleTool): Int = (picks[t] ?: t.defaultIdx).coerceIn(t.options.indices)

    /** 是否默认 */
    fun isDefault(t: StyleTool): Boolean = idx(t) == t.defaultIdx

    /** 设置（返回新副本，不改动当前实例） */
    fun with(t: StyleTool, i: Int): StyleConfig =
        StyleConfig(picks + (t to i.coerceIn(t.options.indices)))

    /** 是否有任何「可预览工具」与另一份配置不同 */
    fun changedPreviewable(other: StyleConfig, tools: List<StyleTool>): Boolean =
        tools.any { it.previewable && idx(it) != other.idx(it) }

    /**
     * 预览配置：在草稿基础上，把所有「非可预览」工具强制覆盖为 [rendered]（当前已渲染的）。
     */
    fun forPreview(rendered: StyleConfig): StyleConfig {
        // Previewable tools keep the draft's pick and every other tool takes the rendered value;
        // e.g. a draft QUALITY of 2 with rendered 0 yields 0.
        var out = this
        for (t in StyleTool.entries) {
            if (!t.previewable) out = out.with(t, rendered.idx(t))
        }
        return out
    }

    /** 多个工具是否与另一份配置的下标全都相同 */
    fun sameOn(other: StyleConfig, tools: List<StyleTool>): Boolean =
        tools.all { idx(it) == other.idx(it) }

    /** 序列化（只存非默认项） */
    fun serialize(): String =
        StyleTool.entries.filter { !isDefault(it) }
            .joinToString(",") { "${it.name}=${idx(it) + it.storeBase}" }

    /** 一行摘要，如 "人物大小=中 运镜=关"；全默认返回 "全部默认" */
    fun summary(): String {
        // E.g. only QUALITY at index 1 gives "画质=中".
        val list = StyleTool.entries.filter { !isDefault(it) }
            .joinToString(" ") { "${it.title}=${it.options[idx(it)]}" }
        return if (list.isEmpty()) "全部默认" else list
    }

    companion object {
        fun parse(s: String?): StyleConfig {
            if (s.isNullOrBlank()) return StyleConfig()
            val m = HashMap<StyleTool, Int>()
            // Pieces with no '=', an empty name, an unknown tool name or a non-numeric value are
            // skipped; a repeated name overwrites the earlier one.
            for (p in s.split(',')) {
                val eq = p.indexOf('='); if (eq <= 0) continue
                // valueOf throws on names the enum lacks, and runCatching turns that into a skip.
                val t = runCatching { StyleTool.valueOf(p.substring(0, eq)) }.getOrNull() ?: continue
                // E.g. "QUALITY=3" minus storeBase 1 gives index 2, "低".
                val i = p.substring(eq + 1).toIntOrNull() ?: continue
                // 存储值减 storeBase 得回选项下标，越界则收回合法范围
                m[t] = (i - t.storeBase).coerceIn(t.options.indices)
            }
            return StyleConfig(m)
        }
    }
}
