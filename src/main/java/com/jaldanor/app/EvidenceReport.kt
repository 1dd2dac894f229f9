/*
 * Plain value holder for one evidence verdict: an ok flag, reasons, similarity values and notes;
 * the last five fields are optional and have defaults.
 */
package com.jaldanor.app

class EvidenceReport(
    val strongOk: Boolean,
    val primaryReason: String,
    val effectiveReasons: List<String>,
    val rawNegativeReasons: List<String>,
    val supportReasons: List<String>,
    val sim: Float,
    val lowSimSeverity: String,
    val geomFreeze: Boolean,
    val detail: String,
    val neighborSupport: String = "",
    val neighborTopologyMismatch: Boolean = false,
    val promoteNote: String = "",
    val geoSim: Float = Float.NaN,
    val lowSimVetoSuppressed: Boolean = false
)
