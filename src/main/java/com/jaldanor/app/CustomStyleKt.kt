/*
 * Turns StyleConfig tool indexes into render settings. The nullable getters return null while a
 * tool is at its default, leaving the caller's own default in force. The properties always yield a
 * value.
 */
@file:JvmName("CustomStyleKt")

package com.jaldanor.app

fun StyleConfig.getLandBandStyle(): Boolean? =
    if (isDefault(StyleTool.SPOT)) null else idx(StyleTool.SPOT) == 1

/**
 * Index 0 gives 1.0, index 1 gives 2.0, and any other index gives 3.0.
 */
fun StyleConfig.getLandBlurLevel(): Float? =
    if (isDefault(StyleTool.BG_BLUR)) null
    else when (idx(StyleTool.BG_BLUR)) { 0 -> 1.0f; 1 -> 2.0f; else -> 3.0f }

/** 白边内人像提亮倍率：非默认 = 1.15；默认 = null */
fun StyleConfig.getLandBrightFg(): Float? =
    if (isDefault(StyleTool.FG_BRIGHT)) null else BRIGHT_STRONG

private const val BRIGHT_STRONG = 1.15f

fun StyleConfig.getFaceMaskOn(): Boolean? =
    if (isDefault(StyleTool.NEIGHBOR_MASK)) null else idx(StyleTool.NEIGHBOR_MASK) == 1

/**
 * True only at index 2, while getFaceMaskOn treats only index 1 as on, so index 2 reads as off
 * there.
 */
val StyleConfig.neighborBlur: Boolean get() = idx(StyleTool.NEIGHBOR_MASK) == 2

/**
 * Index 0 enlarges the subject 1.4 times, index 1 enlarges it 1.18 times, and any other index
 * leaves it unscaled.
 */
val StyleConfig.subjectSizeFactor: Float
    get() = when (idx(StyleTool.SUBJECT_SIZE)) { 0 -> 1.4f; 1 -> 1.18f; else -> 1.0f }

val StyleConfig.cameraMotion: Boolean get() = idx(StyleTool.MOTION) != 0

val StyleConfig.subjectFaceCover: Boolean get() = idx(StyleTool.FACE_COVER) == 1

/**
 * Any non-zero index gives a 3-second fade.
 */
val StyleConfig.audioFadeSec: Float get() = if (idx(StyleTool.END_FADE) == 0) 0f else 3f

/**
 * Indexes other than 1 and 2 fall back to HIGH.
 */
val StyleConfig.qualityTier: VideoRenderer.Tier
    get() = when (idx(StyleTool.QUALITY)) {
        1 -> VideoRenderer.Tier.MID
        2 -> VideoRenderer.Tier.LOW
        else -> VideoRenderer.Tier.HIGH
    }
