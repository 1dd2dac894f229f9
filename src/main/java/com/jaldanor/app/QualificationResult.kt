/*
 * Pairs a qualification status with the list of reason strings behind it.
 */
package com.jaldanor.app

class QualificationResult(val status: QualificationStatus, val reasons: List<String>)
