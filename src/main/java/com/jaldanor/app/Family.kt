/*
 * Three categories, INFER, AUDIO and RENDER, with no behavior attached.
 */
package com.jaldanor.app

enum class Family { INFER, AUDIO, RENDER }
