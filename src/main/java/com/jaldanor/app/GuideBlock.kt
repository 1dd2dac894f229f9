/*
 * Closed set of guide content blocks, so an exhaustive when over GuideBlock must handle Heading,
 * Paragraph and Picture.
 */
package com.jaldanor.app

sealed interface GuideBlock {
    data class Heading(val text: String) : GuideBlock
    data class Paragraph(val text: String) : GuideBlock
    /**
     * Pairs an image URL and alt text with its pixel width and height.
     */
    data class Picture(
        val url: String,
        val alt: String,
        val width: Int,
        val height: Int
    ) : GuideBlock
}
