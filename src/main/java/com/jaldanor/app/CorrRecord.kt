/*
 * The persisted correction table; CorrPolicy reuses it only while appVer, detClassMs and tableVer
 * all match the current ones.
 */
package com.jaldanor.app

data class CorrRecord(
    val corr: FamilyCorr,
    val phaseCorr: Map<String, Double> = emptyMap(),   // key = Phase.name
    val n: Int,                                        // 已融合次数；0=未校正（中性表）
    val appVer: Int,
    val detClassMs: Long,
    val tableVer: Int,
)
