package com.jaldanor.app

/** ICP registration number and the site where it can be looked up. */
object AppRegistration {
    /**
     * Compile-time constants are inlined by callers, so changing them needs a rebuild.
     */
    const val NUMBER = "京ICP备2026048075号-1A"
    const val LOOKUP_URL = "https://beian.miit.gov.cn"
}
