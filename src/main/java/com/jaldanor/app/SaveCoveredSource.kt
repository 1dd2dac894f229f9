/*
 * Runs the source-archive write on the IO dispatcher and reports the outcome through Compose
 * state, turning any exception into a retry message.
 */
package com.jaldanor.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.saveCoveredSource(
    uri: Uri,
    saving: MutableState<Boolean>,
    saveResult: MutableState<String>
) {
    // The saving flag is cleared before the result message is published.
    saveResult.value = try {
        withContext(Dispatchers.IO) { writeCoveredSources(uri) }
        "Corresponding source saved."
    } catch (e: Exception) {
        "Unable to save. Choose another location and try again."
    } finally {
        // This runs on success and on failure alike, so the saving flag does not stay set after
        // either outcome.
        saving.value = false
    }
}
