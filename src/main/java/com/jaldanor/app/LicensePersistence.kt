/*
 * read may return null or throw IOException; write takes the raw token.
 */
package com.jaldanor.app

import java.io.IOException

interface LicensePersistence {
    @Throws(IOException::class)
    fun read(): String?
    fun write(token: String)
}
