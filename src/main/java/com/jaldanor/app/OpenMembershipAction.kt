/*
 * Wraps a CommercialStore as a no-argument callback that opens membership.
 */
package com.jaldanor.app

// 指向 CommercialStore.openMembership 的函数引用
internal class OpenMembershipAction(private val receiver: CommercialStore) : () -> Unit {
    override fun invoke() { receiver.openMembership() }
}
