/*
 * Stores guide content as one raw string; read may return null or throw IOException, while write
 * declares no checked exception.
 */
package com.jaldanor.app

import java.io.IOException

interface GuidePersistence {
    @Throws(IOException::class)
    fun read(): String?

    fun write(raw: String)
}
