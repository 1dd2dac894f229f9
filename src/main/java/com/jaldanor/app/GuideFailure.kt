/*
 * Three failure kinds for guide work: not configured, network, or service.
 */
package com.jaldanor.app

enum class GuideFailure {
    NOT_CONFIGURED,
    NETWORK,
    SERVICE
}
