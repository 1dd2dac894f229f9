package com.jaldanor.app

import androidx.core.content.FileProvider

/**
 * FileProvider caches its roots per authority in a static map; each Robolectric test has a new files
 * folder, so a test that shares a file clears the cache first (a device keeps one folder).
 */
fun clearFileProviderCache() {
    val f = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (f.get(null) as HashMap<*, *>).clear()
}
