package com.jaldanor.app

/** 主角身份特征：外观签名、分部特征、身高、种子脚位，以及可选的第二签名。 */
class SubjectIdentityProfile(
    val subjSig: FloatArray,
    val subjParts: Array<FloatArray?>,
    val subjH: Float,
    val seedFoot: Float,
    val subjSig2: FloatArray? = null,
)
