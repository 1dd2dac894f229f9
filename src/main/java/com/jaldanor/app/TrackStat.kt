package com.jaldanor.app

/** 一条 track 的统计(med/span/elig/inR/abst/exempt/kept)。 */
class TrackStat(
    val med: Float,
    val spanS: Float,
    val elig: Int,
    val inR: Int,
    val abst: Int,
    val exempt: Boolean,
    val kept: Boolean,
)
