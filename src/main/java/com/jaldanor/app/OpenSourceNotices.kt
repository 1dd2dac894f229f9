/*
 * Loads the license and notice texts bundled as assets under third_party/ and prepares them for
 * display. Each text is looked up by id in the fixed documents list, and readAll joins them with
 * two of them moved to the end. displayText reflows a text into single-line paragraphs, and
 * textBlocks cuts it into bounded chunks on paragraph or whitespace boundaries.
 */
package com.jaldanor.app

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object OpenSourceNotices {
    const val SOURCE_ARCHIVE = "third_party/covered-source.zip"
    const val SOURCE_FILENAME = "JaldaNor-open-source.zip"

    val documents = listOf(
        OpenSourceDocument("components", "Third-Party Notices", "components.txt"),
        OpenSourceDocument("apache", "Apache License 2.0", "apache-2.0.txt"),
        OpenSourceDocument("ort", "MIT License — Microsoft", "onnxruntime-mit.txt"),
        OpenSourceDocument("yunet", "MIT License — Shiqi Yu", "yunet-mit.txt"),
        OpenSourceDocument("osnet", "MIT License — Kaiyang Zhou", "osnet-mit.txt"),
        OpenSourceDocument("bundled", "Additional Notices", "bundled-notices.txt"),
        OpenSourceDocument("ort-third-party", "Third-Party Software Notices", "onnxruntime-third-party.txt"),
        OpenSourceDocument("mpl", "Mozilla Public License 2.0", "mpl-2.0.txt"),
        OpenSourceDocument("source", "Corresponding Source Code", "source-availability.txt"),
    )

    fun read(context: Context, id: String): String {
        // An unknown id throws instead of returning empty text; if ids repeated, the first match
        // would win.
        val document = documents.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Unknown license document")
        return context.assets.open("third_party/${document.file}").bufferedReader().use { it.readText() }
    }

    /**
     * Other ids keep their list order, then "components" and "source" are appended, so those two
     * texts always come last, separated by blank lines.
     */
    fun readAll(context: Context): String =
        (documents
            .map { it.id }
            .filterNot { it == "components" || it == "source" } + listOf("components", "source"))
            .joinToString("\n\n") { read(context, it) }

    fun displayText(text: String): String {
        // CRLF is normalised first so the blank-line pattern matches; lines holding only
        // whitespace also separate paragraphs.
        val paragraphs = text.replace("\r\n", "\n").split(Regex("\n\\s*\n"))
        // Hard-wrapped lines and runs of spaces collapse to single spaces, so each paragraph
        // becomes one line.
        return paragraphs.map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }

    fun textBlocks(text: String, limit: Int = 5_000): List<String> {
        // With a limit of 1, stepping back over a surrogate pair could leave end at start, and the
        // loop would never advance.
        require(limit >= 2)
        val blocks = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            var end = minOf(start + limit, text.length)
            if (end < text.length) {
                // Searching from end - 2 only finds a "\n\n" that fits wholly before end.
                val paragraph = text.lastIndexOf("\n\n", end - 2)
                val space = indexOfLastWithin(text, start, end) { it.isWhitespace() }
                when {
                    // A paragraph break wins over whitespace: with limit 10 on "abc\n\ndefghijk",
                    // end 10 becomes 5, giving "abc\n\n". With neither at or after start, the hard
                    // cut stays.
                    paragraph >= start -> end = paragraph + 2
                    space >= start -> end = space + 1
                }
            }
            // Never split a surrogate pair across two blocks.
            if (end < text.length &&
                text[end - 1].isHighSurrogate() &&
                text[end].isLowSurrogate()
            ) {
                end -= 1
            }
            blocks += text.substring(start, end)
            start = end
        }
        return blocks
    }

    private inline fun indexOfLastWithin(
        text: String,
        start: Int,
        end: Int,
        predicate: (Char) -> Boolean,
    ): Int {
        // Scans backward, so the match nearest end is returned; -1 means none lies within the
        // window.
        for (position in end - 1 downTo start) {
            if (predicate(text[position])) return position
        }
        return -1
    }

    @Throws(IOException::class)
    fun copyCoveredSources(input: InputStream, output: OutputStream): Long {
        // copyTo returns the number of bytes copied and closes neither stream, so the caller still
        // owns both.
        return input.copyTo(output)
    }
}
