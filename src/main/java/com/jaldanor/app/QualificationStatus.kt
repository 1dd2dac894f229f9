/*
 * Lists the three status values a QualificationResult can carry.
 */
package com.jaldanor.app

enum class QualificationStatus { CREDIBLE_PRIMARY, FOLLOW_ONLY_PRIMARY, NO_CREDIBLE_SUBJECT_CANDIDATE }
