/*
 * Runs a licence-code activation by passing the stored code to CommercialStore.activate.
 */
package com.jaldanor.app

private class ExchangeActivation(private val store: CommercialStore, private val code: String) {
    suspend operator fun invoke() {
        store.activate(code)
    }
}
