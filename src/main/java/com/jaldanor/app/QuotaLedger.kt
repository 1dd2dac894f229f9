/*
 * Records quota against a limit of eight: consumed job IDs, the acknowledged subset of them, a
 * used count and a revision.
 */
package com.jaldanor.app

data class QuotaLedger(
    val consumed: Set<String> = emptySet(),
    val acknowledged: Set<String> = emptySet(),
    val remoteUsed: Long = 0L,
    val revision: Long = 0L,
) {
    fun validate() = apply {
        require(consumed.size <= 8 && consumed.all(::validJobID) &&
            acknowledged.all { it in consumed } &&
            remoteUsed >= acknowledged.size && revision >= 0L)
    }
    fun pending() = consumed - acknowledged
    /**
     * For example, remoteUsed 3 and 2 pending give 8 - 3 - 2 = 3, with the result clamped to 0..8.
     */
    fun remaining() = (8L - remoteUsed.coerceAtMost(Long.MAX_VALUE - 8) - pending().size)
        .coerceIn(0L, 8L).toInt()
}
