package com.jaldanor.app

/**
 * Pairs a qualification status with the reasons behind it.
 */
internal class QualificationResult(val status: QualificationStatus, val reasons: List<String>)
