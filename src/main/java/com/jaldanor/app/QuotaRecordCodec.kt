/*
 * Converts quota records to and from JSON in two schema versions. Version 1 holds only consumed
 * job IDs, and version 2 holds the full ledger with sorted ID arrays. decodeLedger reads either
 * version and turns version 1 into a ledger with nothing acknowledged, zero used and revision
 * zero, while encodeLedger writes only version 2.
 */
package com.jaldanor.app

import kotlin.jvm.Throws
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object QuotaRecordCodec {
    @Throws(JSONException::class)
    fun encode(consumed: Set<String>): String =
        JSONObject()
            .put("schema_version", 1)
            .put("consumed_job_ids", JSONArray(consumed.sorted()))
            .toString()
            .also { decode(it) }

    @Throws(JSONException::class)
    fun decode(raw: String): Set<String> {
        val json = JSONObject(raw)
        require(json.integer("schema_version") == 1L)
        return json.getJSONArray("consumed_job_ids").uniqueIDs()
    }

    @Throws(JSONException::class)
    fun encodeLedger(record: QuotaLedger): String {
        // Validating first means an inconsistent ledger is never serialized.
        record.validate()
        return JSONObject()
            .put("schema_version", 2)
            .put("consumed_job_ids", JSONArray(record.consumed.sorted()))
            .put("acknowledged_job_ids", JSONArray(record.acknowledged.sorted()))
            .put("remote_used", record.remoteUsed)
            .put("revision", record.revision)
            .toString()
    }

    @Throws(JSONException::class)
    fun decodeLedger(raw: String): QuotaLedger {
        val json = JSONObject(raw)
        return when (json.integer("schema_version")) {
            1L -> QuotaLedger(consumed = decode(raw))
            2L -> QuotaLedger(
                consumed = json.getJSONArray("consumed_job_ids").uniqueIDs(),
                acknowledged = json.getJSONArray("acknowledged_job_ids").uniqueIDs(),
                remoteUsed = json.integer("remote_used"),
                revision = json.integer("revision"),
            ).validate()
            else -> throw IllegalArgumentException("Unsupported quota schema")
        }
    }
}
