/*
 * Sends one HTTPS request to a fixed server for a small set of allowed paths and returns the
 * status code with the body as UTF-8 text. The base URL is checked and normalised once at
 * construction, and each call appends an allowed path to it. A body makes the call a POST, and the
 * connection is always disconnected when the call ends.
 */
package com.jaldanor.app

import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

// HTTPS transport for commercial-server calls:
// https only (cleartext refused), no redirects followed.
class HttpsCommercialTransport(
    baseURL: String,
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) : CommercialTransport {
    private val base: String = run {
        val u = URI(baseURL)
        require(u.scheme == "https" && !u.host.isNullOrBlank() && u.rawUserInfo == null &&
            u.rawQuery == null && u.rawFragment == null && (u.path in listOf("", "/")))
        u.toString().trimEnd('/')
    }

    override fun request(path: String, body: String?): ApiResponse {
        require(path in listOf("/api/activate", "/api/version",
            "/api/purchase-guide",
            "/api/purchase-guide?schemaVersion=2",
            "/api/quota/sync"))
        val conn = connect(URL(base + path))
        // Total budget for reading the response, checked only between reads, so one blocked read
        // is still bounded by the 8-second read timeout.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(24)
        try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.instanceFollowRedirects = false
            conn.requestMethod = if (body == null) "GET" else "POST"
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                require(bytes.size <= 4096)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // Redirect following is turned off above, so a 3xx response arrives here and becomes a
            // failure instead.
            if (code in 300..399) throw IllegalArgumentException("Redirects are not accepted")
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { input ->
                val buffer = ByteArray(4096)
                val output = ByteArrayOutputStream()
                while (true) {
                    if (System.nanoTime() > deadline) {
                        throw SocketTimeoutException("Response deadline")
                    }
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Sixteen full 4096-byte reads reach exactly 65536 bytes, and any further byte
                    // fails.
                    require(output.size() + read <= 65536) { "Response too large" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }?.toString(Charsets.UTF_8) ?: ""
            return ApiResponse(code, text)
        } finally {
            conn.disconnect()
        }
    }
}
