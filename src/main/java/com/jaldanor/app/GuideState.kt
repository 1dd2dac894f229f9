/*
 * Four guide lifecycle states: idle, loading, ready and failed.
 */
package com.jaldanor.app

enum class GuideState {
    IDLE,
    LOADING,
    READY,
    FAILED
}
