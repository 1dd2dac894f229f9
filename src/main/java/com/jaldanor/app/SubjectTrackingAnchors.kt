package com.jaldanor.app

/**
 * 追踪过程中可变的主角锚点与两侧邻人特征。
 */
class SubjectTrackingAnchors(
    /** 最近一次强命中时的主角框 */
    var lastStrongBox: Box,
    /** 锁定的主角中心 x */
    var lockCx: Float,
    /** 最近一次强命中的时刻 */
    var lastStrongTime: Long,
    /** 主角丢失时记录的锚点框 */
    var lostSubjectAnchor: Box?,
    /** 主角左右两侧邻人的特征 */
    var neighborL: FloatArray?,
    var neighborR: FloatArray?,
)
