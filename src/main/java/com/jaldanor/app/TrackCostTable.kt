package com.jaldanor.app

/**
 * 走芯每趟 pass 的实测 cost 登记表。
 *
 * map key = 采样档位与主角数的编码(见 [key]);
 * value = 这趟 pass 实测的 cost。未命中(从未为该档位回写过)时 [get] 返回 null。
 */
data class TrackCostTable(
    val passes: Map<String, Double> = emptyMap(),
) {
    /**
     * nSubject outside 1..2 reads the nearest cell, so 3 or more shares the cell for 2.
     */
    fun get(slowSampling: Boolean, nSubject: Int): Double? = passes[key(slowSampling, nSubject)]

    companion object {
        /**
         * 稳定键编码:慢采样为 `s`、否则为 `f`,后接主角数(限在 1..2)。
         */
        fun key(slowSampling: Boolean, nSubject: Int): String =
            (if (slowSampling) "s" else "f") + nSubject.coerceIn(1, 2)

        /** 每趟 pass cost 的裁剪上下界。 */
        const val MIN = 0.0
        const val MAX = 8.0
    }
}
