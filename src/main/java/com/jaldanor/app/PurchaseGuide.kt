/*
 * Guide content with a revision number; blocks defaults to null.
 */
package com.jaldanor.app

data class PurchaseGuide(
    val revision: Long,
    val title: String,
    val intro: String,
    val channels: List<GuideChannel>,
    val instructions: List<String>,
    val notice: String,
    val blocks: List<GuideBlock>? = null
)
