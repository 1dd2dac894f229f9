/*
 * Holds the style in effect; the field is volatile, so a write on one thread is visible to readers
 * on others.
 */
package com.jaldanor.app

/** 当前生效的自定义样式 */
object CustomStyle {
    @Volatile var active: StyleConfig = StyleConfig()
}
