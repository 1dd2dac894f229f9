/*
 * Plain enum constants naming four MemberPage values, with no behaviour.
 */
package com.jaldanor.app

enum class MemberPage { PANEL, EXCHANGE, SUCCESS, PURCHASE }
