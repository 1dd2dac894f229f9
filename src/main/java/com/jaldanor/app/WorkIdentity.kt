/*
 * Creates work IDs as a random UUID string prefixed with "w".
 */
package com.jaldanor.app

object WorkIdentity { fun newID() = "w${java.util.UUID.randomUUID()}" }
