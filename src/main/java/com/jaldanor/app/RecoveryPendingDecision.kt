/*
 * Carries one recovery outcome: whether trusted commit stays blocked, whether it is confirmed, the
 * audit line and a dead-born flag.
 */
package com.jaldanor.app

class RecoveryPendingDecision(
    val blocksTrustedCommit: Boolean,
    val confirmed: Boolean,
    val audit: String,
    val deadBorn: Boolean = false
)
