/*
 * An exception whose message is the given error code, also kept in errorCode.
 */
package com.jaldanor.app

class ActivationRejected(val errorCode: String) : Exception(errorCode)
