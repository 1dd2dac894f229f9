/*
 * Strict JSON checks: exactFields rejects missing or extra keys, and text requires a string whose
 * code-point count lies within the bounds.
 */
package com.jaldanor.app

import org.json.JSONObject

fun JSONObject.exactFields(vararg names: String) {
    require(keys().asSequence().toSet() == names.toSet())
}

fun JSONObject.text(key: String, min: Int, max: Int): String = (get(key) as? String)
    ?.also { require(it.codePointCount(0, it.length) in min..max) } ?: throw IllegalArgumentException("Invalid text")
