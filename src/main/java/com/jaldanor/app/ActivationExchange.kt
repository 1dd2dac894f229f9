/*
 * Redeems a code by passing it, with binding and version, to the API and installing the result
 * through the repository.
 */
package com.jaldanor.app

import java.util.concurrent.atomic.AtomicBoolean

class ActivationExchange(
    private val api: CommercialApi,
    private val repository: LicenseRepository,
    private val binding: String,
    private val version: Int,
) {
    // Guards against overlapping redemptions; a concurrent call returns null.
    private val busy = AtomicBoolean(false)

    fun redeem(code: String): VerifiedLicense? {
        if (!busy.compareAndSet(false, true)) return null
        return try {
            repository.install(api.activate(code, binding, version))
        } finally {
            // Runs even if either call throws, so a failure still frees later redemptions.
            busy.set(false)
        }
    }
}
