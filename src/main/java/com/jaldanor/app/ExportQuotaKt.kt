/*
 * Validation helpers for parsing quota data from org.json objects: a job ID check, a strict
 * integer read and a bounded duplicate-free ID set.
 */
@file:JvmName("ExportQuotaKt")

package com.jaldanor.app

import org.json.JSONArray
import org.json.JSONObject

fun validJobID(id: String) = id.toByteArray().size in 1..128 && id.none { Character.isISOControl(it) }

fun JSONObject.integer(key: String): Long {
    val value = get(key)
    // Only Int or Long passes, so doubles and numeric strings are rejected.
    require(value is Int || value is Long) { "Invalid integer: $key" }
    return (value as Number).toLong()
}

fun JSONArray.uniqueIDs(max: Int = ExportQuota.FREE_LIMIT): Set<String> {
    // The default cap is the free-export limit.
    require(length() <= max)
    val values = (0 until length()).map {
        val id = get(it) as? String ?: throw IllegalArgumentException("Invalid work ID")
        require(validJobID(id))
        id
    }
    require(values.toSet().size == values.size)
    return values.toSet()
}
