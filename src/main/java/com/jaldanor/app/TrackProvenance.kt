package com.jaldanor.app

/**
 * 中心线来源:每段中心线属于这四类之一。
 */
enum class TrackProvenance { TRUSTED, SAFE_DERIVED, PROXY_DERIVED, FALLBACK_HOLD }
