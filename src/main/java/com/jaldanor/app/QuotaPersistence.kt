/*
 * Saves and loads a QuotaLedger; reads may throw IOException or JSONException, and writes may
 * throw JSONException.
 */
package com.jaldanor.app

import java.io.IOException
import kotlin.jvm.Throws
import org.json.JSONException

interface QuotaPersistence {
    @Throws(JSONException::class)
    fun write(record: QuotaLedger)
    @Throws(IOException::class, JSONException::class)
    fun read(): QuotaLedger
}
