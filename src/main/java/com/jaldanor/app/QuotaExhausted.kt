/*
 * An Exception subclass with no message or cause of its own.
 */
package com.jaldanor.app

internal class QuotaExhausted : Exception()
