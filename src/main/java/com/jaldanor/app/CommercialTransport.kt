/*
 * Sends one API request, a path and optional body, returning the response.
 */
package com.jaldanor.app

interface CommercialTransport {
    fun request(path: String, body: String?): ApiResponse
}
