/*
 * Immutable record of one saved work, its folder and output files.
 */
package com.jaldanor.app

import java.io.File

data class WorkItem(val id: String, val dir: File, val createdAt: Long, val effect: String,
    val cover: File?, val vertical: File?, val horizontal: File?, val customName: String? = null)
