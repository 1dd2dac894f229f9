package com.jaldanor.app

/** 自适应代理决策:代理类型 + 身份框 + 取景框 + 审计说明。 */
class ProxyDecision(
    val type: ProxyType,
    val identityBox: Box,
    val framingBox: Box,
    val audit: String
)
