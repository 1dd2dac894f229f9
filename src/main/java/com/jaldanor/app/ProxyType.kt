/*
 * Tags each proxy decision with the source that produced it.
 */
package com.jaldanor.app

enum class ProxyType { LOW_POSE_PROXY, MERGED_PROXY, TRAJECTORY_PROXY }
