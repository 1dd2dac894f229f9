/*
 * Tracks free exports against a persisted ledger, falling back to an empty ledger if the stored
 * one fails to load or validate. A caller first calls begin to get a Permit, then finish with that
 * permit. Free slots held by unfinished permits count against the remaining quota. A successful
 * consuming finish records the job and writes the ledger, and acknowledge merges a server receipt
 * into it. Every public method locks on this instance.
 */
package com.jaldanor.app

class ExportQuota(private val persistence: QuotaPersistence) {

    companion object {
        const val FREE_LIMIT = 8
    }

    data class Permit(val id: Long, val jobID: String, val consumes: Boolean)

    private var record: QuotaLedger
    private var serial: Long = 0
    private var dirty = false
    private val active = linkedMapOf<Long, Permit>()

    init {
        // A failed read or validation starts an empty ledger and marks it dirty, so the next flush
        // overwrites the stored copy.
        record = try {
            persistence.read().validate()
        } catch (_: Throwable) {
            dirty = true
            QuotaLedger()
        }
    }

    fun remaining() = synchronized(this) { record.remaining() }
    fun hasConsumed(jobID: String) = synchronized(this) { jobID in record.consumed }
    fun snapshot() = synchronized(this) { record }
    fun pendingBatch() = synchronized(this) { record.pending().sorted() }

    @Synchronized
    @Throws(QuotaExhausted::class)
    fun begin(jobID: String, unlocked: Boolean): Permit {
        require(validJobID(jobID) && jobID.isNotBlank()) { "Missing work ID" }
        // Free exports already reserved by permits that have not finished yet
        val reservedFree = active.values
            .filter { it.consumes && it.jobID !in record.consumed }
            .map { it.jobID }
            .toSet()
        // Unlocked jobs, and jobs already consumed, never take a free slot, so exporting them
        // again costs nothing.
        val consumes = !unlocked && jobID !in record.consumed
        // Example: remaining() is 2 and two other jobs hold consuming permits, so 2 <= 2 throws. A
        // job already in reservedFree is let through without taking a second slot.
        if (consumes && jobID !in reservedFree && remaining() <= reservedFree.size) {
            throw QuotaExhausted()
        }
        val permit = Permit(++serial, jobID, consumes)
        active[permit.id] = permit
        return permit
    }

    @Synchronized
    fun finish(permit: Permit, exported: Boolean): Boolean {
        // Stale or already finished permits are ignored; data-class equality must match every
        // field.
        if (active[permit.id] != permit) return false
        active.remove(permit.id)
        // Returns true whenever it newly records a consumption, even if flush fails; dirty then
        // stays set for a later retry.
        if (exported && permit.consumes && permit.jobID !in record.consumed) {
            record = record.copy(consumed = record.consumed + permit.jobID)
            dirty = true
            flush()
            return true
        }
        return false
    }

    @Synchronized
    fun flush(): Boolean {
        if (!dirty) return true
        return try {
            persistence.write(record)
            dirty = false
            true
        } catch (_: Throwable) {
            false
        }
    }

    @Synchronized
    fun acknowledge(sent: List<String>, receipt: QuotaReceipt) {
        require(sent.toSet().size == sent.size)
        require(sent.all { it in record.consumed })
        require(receipt.acknowledged == sent.toSet())
        // The receipt must acknowledge exactly the sent IDs, and its revision and used count may
        // not go backwards.
        require(receipt.revision >= record.revision && receipt.used >= record.remoteUsed)
        if (receipt.revision == record.revision) {
            require(receipt.used == record.remoteUsed)
        }
        val merged = record.acknowledged + sent
        require(receipt.used >= merged.size)
        record = record.copy(
            acknowledged = merged,
            remoteUsed = receipt.used,
            revision = receipt.revision,
        ).validate()
        dirty = true
        flush()
    }
}
