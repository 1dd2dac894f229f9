/*
 * Streams the bundled source archive asset into a caller-chosen document URI.
 */
package com.jaldanor.app

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * Both streams are closed by use; a null output stream from the resolver raises IOException.
 */
internal fun Context.writeCoveredSources(uri: Uri): Long =
    assets.open(OpenSourceNotices.SOURCE_ARCHIVE).use { source ->
        contentResolver.openOutputStream(uri, "w")
            ?.use { sink -> OpenSourceNotices.copyCoveredSources(source, sink) }
            ?: throw IOException("No document output stream")
    }
