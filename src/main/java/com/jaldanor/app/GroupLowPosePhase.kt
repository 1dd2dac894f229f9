/*
 * Four phases of the group low-pose state: normal, entering, active, exiting.
 */
package com.jaldanor.app

enum class GroupLowPosePhase { NORMAL, ENTERING, ACTIVE, EXITING }
