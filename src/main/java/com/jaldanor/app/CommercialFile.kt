/*
 * Reads and writes one UTF-8 text record through AtomicFile, capped at 64 KiB on read.
 */
package com.jaldanor.app

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

class CommercialFile(private val file: AtomicFile) {
    fun read(): String? = try {
        file.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // Checked before each append, so an oversized file fails without being buffered in
                // full.
                require(output.size() + count <= 65_536) { "Commercial record too large" }
                output.write(buffer, 0, count)
            }
            val data = output.toByteArray()
            require(data.size <= 65_536) { "Commercial record too large" }
            String(data, Charsets.UTF_8)
        }
    } catch (missing: FileNotFoundException) {
        // A missing file yields null only when neither the base file nor its .bak backup exists;
        // otherwise the error is rethrown.
        if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) throw missing
        null
    }

    fun write(text: String) {
        val output = file.startWrite()
        try {
            output.write(text.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial write so the previous contents stay in place.
            file.failWrite(output)
            throw error
        }
    }
}
