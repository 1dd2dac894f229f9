/*
 * Bundles a used count, a revision and a set of acknowledged job IDs.
 */
package com.jaldanor.app

data class QuotaReceipt(
    val used: Long,
    val revision: Long,
    val acknowledged: Set<String>,
)
