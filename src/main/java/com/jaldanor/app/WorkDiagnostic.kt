package com.jaldanor.app

import java.io.File

/** Per-work private diagnostic record (bounded text). */
object WorkDiagnostic {
    const val MAX_BYTES = 512 * 1024
    private const val FILE = "diag.txt"
    private const val TRUNCATED = "\n\n[诊断记录达到大小上限，后续内容已省略]\n"

    /** Returns [text] unchanged if its UTF-8 form fits in [MAX_BYTES]; otherwise keeps a
     *  prefix (malformed bytes at the cut are dropped) and appends the truncation label. */
    fun bounded(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= MAX_BYTES) return text
        // Reserve room for the label so the result stays within MAX_BYTES.
        val keep = MAX_BYTES - TRUNCATED.toByteArray(Charsets.UTF_8).size
        // The cut can split a multi-byte character, and IGNORE drops those partial bytes.
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(java.nio.charset.CodingErrorAction.IGNORE)
            .decode(java.nio.ByteBuffer.wrap(bytes, 0, keep)).toString() + TRUNCATED
    }

    /** Overwrites the record atomically (temp + rename). Returns false on any failure. */
    fun save(dir: File, text: String): Boolean {
        // Blank text is refused, so an existing record stays.
        if (!dir.isDirectory || text.isBlank()) return false
        return runCatching {
            // Writing to a temp file first keeps a failed write from clobbering the record.
            val tmp = File(dir, "$FILE.tmp")
            tmp.writeText(bounded(text), Charsets.UTF_8)
            check(tmp.renameTo(File(dir, FILE)))
            true
        }.getOrDefault(false)
    }

    /** The record text, or null when absent/unreadable/oversized/empty. */
    fun read(dir: File): String? = runCatching {
        val file = File(dir, FILE)
        if (!file.isFile || file.length() !in 1..MAX_BYTES.toLong()) return@runCatching null
        // One extra byte detects a file that grew past MAX_BYTES after the length check.
        val buf = ByteArray(MAX_BYTES + 1)
        var n = 0
        file.inputStream().use { input ->
            while (n < buf.size) {
                val read = input.read(buf, n, buf.size - n)
                if (read < 0) break
                n += read
            }
        }
        if (n !in 1..MAX_BYTES) return@runCatching null
        // This decoder rejects invalid UTF-8, so runCatching turns it into null.
        val text = Charsets.UTF_8.newDecoder()
            .decode(java.nio.ByteBuffer.wrap(buf, 0, n)).toString()
        text.ifBlank { null }
    }.getOrNull()
}
