package com.jaldanor.app

/** 深度收缩门一次评估的输入输出快照；audit() 输出审计字符串。 */
class DepthShrinkEval(
    val feature: Float,
    val posDom: Boolean,
    val rivalCx: Float,
    val rivalFeature: Float,
    val rivalGap: Float,
    val unconfirmed: Boolean
) {
    /**
     * th is the evaluator's threshold, DEPTH_SHRINK_MIN (0.008). NA marks fields that have no
     * rival.
     */
    fun audit(): String =
        "feat=%.4f th=%.4f posDom=%s rivalCx=%s rivalFeat=%s rivalGap=%s unconfirmed=%s".format(
            feature, IdentityEvidenceConstants.DEPTH_SHRINK_MIN,
            if (posDom) "T" else "F",
            if (rivalCx.isNaN()) "NA" else "%.3f".format(rivalCx),
            if (rivalFeature.isNaN()) "NA" else "%.4f".format(rivalFeature),
            if (rivalGap.isNaN()) "NA" else "%.3f".format(rivalGap),
            if (unconfirmed) "T" else "F"
        )
}
