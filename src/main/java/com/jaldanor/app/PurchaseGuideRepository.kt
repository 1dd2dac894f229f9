/*
 * Holds the newest purchase guide, read from disk at construction, or null if reading or decoding
 * fails. accept rejects an older revision or changed content under an equal revision, then writes
 * to disk before updating memory.
 */
package com.jaldanor.app

internal class PurchaseGuideRepository(private val disk: GuidePersistence) {
    var current: PurchaseGuide? = runCatching {
        disk.read()?.let(PurchaseGuideCodec::decode)
    }.getOrNull()
        private set

    @Synchronized
    fun accept(raw: String): PurchaseGuide {
        val next = PurchaseGuideCodec.decode(raw)
        val existing = current
        require(existing == null || next.revision >= existing.revision)
        // 同 revision 但内容不同：拒绝，不写入 disk。
        require(existing == null || next.revision != existing.revision || next == existing)
        disk.write(PurchaseGuideCodec.encode(next))
        current = next
        return next
    }
}
