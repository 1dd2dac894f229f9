/*
 * Holds VideoRenderer::renderLandscape as a file-private callable value, not invoked here.
 */
package com.jaldanor.app

private val renderLandscapeRef = VideoRenderer::renderLandscape
