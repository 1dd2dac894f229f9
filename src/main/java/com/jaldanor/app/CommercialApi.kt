/*
 * Client for the commercial service. Each call validates its inputs, sends one request through the
 * transport, and strictly checks the JSON reply, throwing on anything unexpected. Activation
 * yields a license token, the purchase guide comes back as raw text for the caller to store, quota
 * sync yields a receipt, and the version check yields an offer only for a newer build on the
 * configured download host.
 */
package com.jaldanor.app

import java.io.IOException
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class CommercialApi(
    private val transport: CommercialTransport,
    private val downloadHost: String? = null,
) {
    fun activate(code: String, binding: String, version: Int): String {
        require(AuthorizationCode.error(code) == null)
        val normalized = AuthorizationCode.normalize(code)
        require(binding.matches(Regex("[a-f0-9]{64}")) && version > 0)
        val body = JSONObject()
            .put("code", normalized)
            .put("device_binding", binding)
            .put("app_version_code", version)
            .toString()
        val response = transport.request("/api/activate", body)
        if (response.status != 200) {
            // A non-200 reply becomes ActivationRejected carrying the server's error field, or
            // service_unavailable when the body is not JSON or lacks that field.
            throw ActivationRejected(runCatching { JSONObject(response.body).getString("error") }.getOrDefault("service_unavailable"))
        }
        val token = JSONObject(response.body).getString("license_token")
        require(token.length in 1..16_384)
        return token
    }

    fun purchaseGuide(): String {
        val response = transport.request("/api/purchase-guide?schemaVersion=2", null)
        if (response.status != 200) throw PurchaseGuideUnavailable()
        // The decoded guide is discarded; decoding only vets the body before the raw text is
        // returned.
        PurchaseGuideCodec.decode(response.body)
        return response.body
    }

    fun syncQuota(binding: String, ids: List<String>): QuotaReceipt {
        require(binding.matches(Regex("[a-f0-9]{64}")))
        // At most eight distinct, valid job IDs per call.
        require(ids.size <= 8 && ids.toSet().size == ids.size && ids.all(::validJobID))
        val body = JSONObject()
            .put("schema_version", 1)
            .put("device_binding", binding)
            .put("job_ids", JSONArray(ids))
            .toString()
        require(body.toByteArray(Charsets.UTF_8).size <= 4096)
        val response = transport.request("/api/quota/sync", body)
        if (response.status != 200) throw IOException("Quota sync unavailable")
        val json = JSONObject(response.body)
        json.exactFields("schema_version", "free_limit", "used_count", "revision", "acknowledged_job_ids")
        require(json.integer("schema_version") == 1L && json.integer("free_limit") == 8L)
        val used = json.integer("used_count")
        val revision = json.integer("revision")
        require(used >= 0 && revision >= 0)
        val acknowledged = json.getJSONArray("acknowledged_job_ids").uniqueIDs()
        // The server must acknowledge exactly the IDs sent, in any order: after sending a and b, a
        // reply of b and a passes, but a reply of only a throws.
        require(acknowledged == ids.toSet() && used >= acknowledged.size)
        return QuotaReceipt(used, revision, acknowledged)
    }

    fun newerVersion(current: Int): VersionOffer? {
        if (downloadHost.isNullOrBlank()) return null
        val response = transport.request("/api/version", null)
        if (response.status != 200) return null
        val json = JSONObject(response.body)
        val version = json.get("versionCode")
        // The version must be a JSON integer, so 5.0 or "5" fails; a version equal to current,
        // such as 12 against 12, yields null.
        require(version is Int && version > 0)
        if (version <= current) return null
        val downloadUrl = json.getString("downloadUrl")
        val host = URI(downloadUrl)
        // The download link must be HTTPS on the default port and on exactly the configured host.
        require(!downloadHost.isNullOrBlank() && CommercialLinks.isSafeHTTPS(downloadUrl) && host.host == downloadHost)
        val name = json.getString("versionName")
        require(name.length in 1..80)
        val notes = json.getString("releaseNotes")
        require(notes.length <= 4_000)
        return VersionOffer(version, name, downloadUrl, notes)
    }
}
