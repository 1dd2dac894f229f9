package com.jaldanor.app

// 名册成员:外观直方图、横向中心、身体分块特征与主角相似度。
class RosterMember(
    val hist: FloatArray, val cx: Float, val parts: Array<FloatArray?>?,
    val discPart: Int,
    // 与主角的相似度
    val simToSubj: Float,
    // 第二份直方图,可缺省为 null
    val hist2: FloatArray? = null
)
