/*
 * Pairs an integer status code with the response body text.
 */
package com.jaldanor.app

data class ApiResponse(val status: Int, val body: String)
