package com.jaldanor.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to CommercialStore.dismissVersion; a receiver that is not a CommercialStore
 * throws ClassCastException.
 */
private class CommercialVersionDismissFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, CommercialStore::class.java, "dismissVersion", "dismissVersion()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as CommercialStore).dismissVersion()
    }
}
