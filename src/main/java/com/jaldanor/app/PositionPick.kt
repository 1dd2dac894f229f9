package com.jaldanor.app

/**
 * ContinuitySelector 的一次位置选择:主候选、次选、镜头/身份连续分与差距、可达数,
 * 以及豁免、低分救援、过期镜头补回三路的审计字段(未参与时为 0/NaN/false)。
 */
class PositionPick(
    val candidate: Det?,
    val top2: Det?,
    /** 与镜头跟随框的连续分。 */
    val continuity: Float,
    val continuityGap: Float,
    /** 与信任轨迹框的连续分;identityContinuityAvailable 为 false 时为 0。 */
    val identityContinuity: Float,
    val identityContinuityGap: Float,
    val identityContinuityAvailable: Boolean,
    val identityContinuityBasis: String,
    val reachableCount: Int,
    val nearReachBoundary: Boolean,
    val isTie: Boolean,
    val breakdown: String,
    val exemptCount: Int = 0,
    val exemptCx: Float = Float.NaN,
    val exemptCont: Float = Float.NaN,
    val rescueCount: Int = 0,
    val rescueCx: Float = Float.NaN,
    val rescueScore: Float = Float.NaN,
    val rescuePicked: Boolean = false,
    val staleCameraCount: Int = 0,
    val staleCameraCx: Float = Float.NaN,
    val staleCameraCont: Float = Float.NaN,
    val staleCameraPicked: Boolean = false,
    /** 补回过期镜头候选之前的可达数(含豁免)。 */
    val staleCameraBaseReachableCount: Int = 0,
)
