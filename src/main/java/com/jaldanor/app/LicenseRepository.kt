/*
 * Stores a license token and re-verifies it on every read. Both methods lock the instance, and
 * current returns null on any failure.
 */
package com.jaldanor.app

class LicenseRepository(
    private val verifier: LicenseVerifier,
    private val persistence: LicensePersistence
) {
    @Synchronized
    fun current(): VerifiedLicense? = try {
        persistence.read()?.let { verifier.verify(it) }
    } catch (e: Throwable) { null }

    @Synchronized
    fun install(token: String): VerifiedLicense {
        val license = verifier.verify(token)   // 验签失败直接抛，不落盘脏货
        // This runs only after verify returned without throwing.
        persistence.write(token)
        return license
    }
}
