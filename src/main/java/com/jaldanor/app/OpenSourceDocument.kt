/*
 * Pairs a notice's lookup id with its display title and asset file name.
 */
package com.jaldanor.app

data class OpenSourceDocument(val id: String, val title: String, val file: String)
