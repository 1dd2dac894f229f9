/*
 * Decodes hand-built server payloads through fakes, with no network. Each case changes one thing
 * in a known-good payload and expects the decode or accept step to throw. The same tests check
 * that the guide repository and the quota ledger only accept forward moves in revision.
 */
package com.jaldanor.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The strict rules the commercial jobs rest on: what the app accepts from the server.
@RunWith(RobolectricTestRunner::class)
class CommercialRulesTest {
    /**
     * Passes on any thrown exception, whatever its type. The what argument only labels the
     * assertion.
     */
    private fun fails(what: String, block: () -> Unit) = assertTrue(what, runCatching(block).isFailure)

    /**
     * Parses a valid schema-2 guide, applies edit to the parsed object, then serialises it again.
     * Each bad case therefore differs from a good baseline by exactly one edit.
     */
    private fun guide(edit: JSONObject.() -> Unit = {}) = JSONObject("""{"schemaVersion":2,"revision":3,"title":"如何购买",
        "intro":"","notice":"","instructions":["下单"],"channels":[{"id":"a","name":"闲鱼","description":"",
        "buttonText":"去购买","purchaseUrl":"https://shop.example.com/a","enabled":true}],
        "blocks":[{"type":"image","url":"https://img.example.com/1.png","alt":"步骤","width":400,"height":800}]}""")
        .apply(edit).toString()

    @Test fun purchaseGuideIsDecodedStrictlyAndOnlyMovesForward() {
        // Returns the live first channel object, so puts on it change the guide being edited.
        val channel: JSONObject.() -> JSONObject = { getJSONArray("channels").getJSONObject(0) }
        // Two cases show where the limits sit. The port case keeps the host and changes only the
        // port. For the image case, 8,001 / 400 is just over 20, whereas a height of 8,000 would
        // be exactly 20:1.
        listOf<Pair<String, JSONObject.() -> Unit>>(
            "extra key" to { put("extra", 1) },
            "schema 2 without blocks" to { remove("blocks") },
            "fractional revision" to { put("revision", 3.5) },
            "flag as text" to { channel().put("enabled", "true") },
            "enabled without link" to { channel().put("purchaseUrl", JSONObject.NULL) },
            "link on another port" to { channel().put("purchaseUrl", "https://shop.example.com:8443/a") },
            "duplicate channel" to { getJSONArray("channels").put(channel()) },
            "image past 20:1" to { getJSONArray("blocks").getJSONObject(0).put("height", 8_001) },
            "nothing but blocks" to { put("instructions", JSONArray()); channel().put("enabled", false) },
        ).forEach { (what, edit) -> fails(what) { PurchaseGuideCodec.decode(guide(edit)) } }

        var stored: String? = null
        // The in-memory persistence holds only the last raw string written.
        val repository = PurchaseGuideRepository(object : GuidePersistence {
            override fun read() = stored
            override fun write(raw: String) { stored = raw }
        })
        repository.accept(guide())
        fails("older revision") { repository.accept(guide { put("revision", 2) }) }
        // Revision 3 is already stored, so an equal revision with a different title is refused as
        // well.
        fails("same revision, other content") { repository.accept(guide { put("title", "别的") }) }
        // The refused accepts above did not overwrite what was stored.
        assertEquals(PurchaseGuideCodec.decode(guide()), PurchaseGuideCodec.decode(stored!!))
        assertEquals(4L, repository.accept(guide { put("revision", 4) }).revision)
    }

    @Test fun serverRepliesAreExactAndQuotaNeverRollsBack() {
        // Changing reply changes what the single fake transport returns on the next request.
        var reply = ""
        val transport = object : CommercialTransport {
            override fun request(path: String, body: String?) = ApiResponse(200, reply)
        }
        val api = CommercialApi(transport, "download.example.com")
        val binding = "a".repeat(64)
        fun receipt(used: String, extra: String = "") =
            """{"schema_version":1,"free_limit":8,"used_count":$used,"revision":1,"acknowledged_job_ids":["w1"]$extra}"""
        reply = receipt("2")
        assertEquals(QuotaReceipt(2, 1, setOf("w1")), api.syncQuota(binding, listOf("w1")))
        // The reply acknowledges only w1 while w1 and w2 were sent, so acknowledged ids must match
        // the ids sent.
        fails("ids not as sent") { api.syncQuota(binding, listOf("w1", "w2")) }
        // Three rejected receipts: a count written as 2.0, an unknown key, and a used count of 0.
        for (bad in listOf(receipt("2.0"), receipt("2", ""","extra":0"""), receipt("0"))) {
            reply = bad
            fails(bad) { api.syncQuota(binding, listOf("w1")) }
        }
        reply = """{"versionCode":2,"versionName":"1.1.0","downloadUrl":"https://other.example.com/a.apk","releaseNotes":""}"""
        fails("download on another host") { api.newerVersion(1) }

        // The ledger starts empty and writes are dropped, so only in-memory state is tested.
        val quota = ExportQuota(object : QuotaPersistence {
            override fun read() = QuotaLedger()
            override fun write(record: QuotaLedger) {}
        })
        quota.finish(quota.begin("w1", false), true)
        // After the receipt, remaining follows the server's count of 3, which leaves 5.
        quota.acknowledge(listOf("w1"), QuotaReceipt(3, 2, setOf("w1")))
        assertEquals(5, quota.remaining())
        fails("revision back") { quota.acknowledge(emptyList(), QuotaReceipt(3, 1, emptySet())) }
        // At revision 2 the count must stay 3, so a count of 4 is refused.
        fails("same revision, other count") { quota.acknowledge(emptyList(), QuotaReceipt(4, 2, emptySet())) }
        // Moving to revision 3 accepts the higher count, and remaining drops from 5 to 4.
        quota.acknowledge(emptyList(), QuotaReceipt(4, 3, emptySet()))
        assertEquals(4, quota.remaining())
    }
}
