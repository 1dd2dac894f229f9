/*
 * Enumerates three output modes: landscape, vertical, or both.
 */
package com.jaldanor.app

enum class OutMode { LANDSCAPE, VERTICAL, BOTH }
