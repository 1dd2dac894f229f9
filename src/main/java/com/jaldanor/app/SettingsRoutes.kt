package com.jaldanor.app

/**
 * Navigation route strings for the Settings hub and its sub-pages.
 */
object SettingsRoutes {
    const val ROOT = "settings"
    /**
     * Sub-page routes are nested under ROOT with a slash.
     */
    const val ABOUT = "settings/about"
    const val CONTACT = "settings/contact"
    const val FEEDBACK = "settings/feedback"
    const val LEGAL = "settings/legal"
}
