/*
 * Holds VideoRenderer::renderVertical as a file-private callable value, not invoked here.
 */
package com.jaldanor.app

private val renderVerticalRef = VideoRenderer::renderVertical
