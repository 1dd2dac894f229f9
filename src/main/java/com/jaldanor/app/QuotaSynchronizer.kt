/*
 * Sends the quota's pending batch and acknowledges the receipt. An atomic busy flag makes any
 * overlapping run return false at once. Success means the final flush worked and nothing is still
 * pending.
 */
package com.jaldanor.app

import java.util.concurrent.atomic.AtomicBoolean

class QuotaSynchronizer(
    private val quota: ExportQuota,
    private val send: (List<String>) -> QuotaReceipt
) {
    private val busy = AtomicBoolean(false)

    fun run(): Boolean {
        if (!busy.compareAndSet(false, true)) return false
        return try {
            quota.flush()
            val batch = quota.pendingBatch()
            val receipt = send(batch)
            quota.acknowledge(batch, receipt)
            quota.flush() && quota.pendingBatch().isEmpty()
        } finally {
            busy.set(false)
        }
    }
}
