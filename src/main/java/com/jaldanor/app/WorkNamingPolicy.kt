/*
 * Caps work names at 30 user-perceived characters and blocks saving during IME composition or
 * while already saving.
 */
package com.jaldanor.app

import android.icu.text.BreakIterator
import androidx.compose.ui.text.input.TextFieldValue
import java.util.Locale

object WorkNamingPolicy {
    const val MAX_GRAPHEMES = 30
    fun graphemeCount(text: String): Int {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        var count = 0
        iterator.first()
        // Each boundary after the first ends one grapheme; an empty string counts 0.
        while (iterator.next() != BreakIterator.DONE) { count++ }
        return count
    }
    fun canSave(value: TextFieldValue, saving: Boolean = false): Boolean =
        !saving && value.composition == null && graphemeCount(value.text) <= MAX_GRAPHEMES
}
