package com.jaldanor.app

/** 一次检测产出的候选目标：box + 直方图 + 可选关键点。*/
class Det(
    val box: Box,
    val hist: FloatArray?,
    val parts: Array<FloatArray?>? = null,
    val origin: DetOrigin = DetOrigin.DETECTOR,
    val hist2: FloatArray? = null
)
