/*
 * Each entry pairs a display title with the asset path of its text.
 */
package com.jaldanor.app

enum class LegalDocument(val title: String, val asset: String) {
    TERMS("用户协议", "legal/user-agreement.md"),
    PRIVACY("隐私政策", "legal/privacy-policy.md"),
    MEMBER("会员服务协议", "legal/member-agreement.md")
}
