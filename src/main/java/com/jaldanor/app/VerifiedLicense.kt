package com.jaldanor.app

// 校验通过的授权：授权 ID 与设备绑定。
data class VerifiedLicense(val licenseID: String, val deviceBinding: String)
