/*
 * Bundles the subject identity, roster, known non-dancer positions and occluder card, and answers
 * the tracker's question of whether a box sits at a non-dancer spot, using a test chosen by a
 * feature flag.
 */
package com.jaldanor.app

import kotlin.math.abs

// 场景画像:主角身份、名册成员、已知非舞者位置(横向中心, 脚底 y)与遮挡物卡片。
class SceneProfile(
    val identity: SubjectIdentityProfile,
    val roster: List<RosterMember>,
    val nonDancers: List<Pair<Float, Float>>,
    val occluderCard: FloatArray?,
) : ContinuousSubjectTrackerV2.SceneProfileHandle {
    // 框的横向中心与脚底是否贴近某个已知非舞者位置
    fun isNonDancer(b: Box): Boolean =
        if (FeatureFlags.nondancerGapTrack) {
            // 纵向窗口不对称:y2 相对非舞者脚底须在 (-0.08, 0.05) 内
            nonDancers.any { abs(b.cx - it.first) < 0.06f && b.y2 - it.second > -0.08f && b.y2 - it.second < 0.05f }
        } else {
            // For example, a box with y2 0.62 against a foot at 0.56 (diff 0.06) matches here but
            // fails the flagged test, which needs a diff below 0.05.
            nonDancers.any { abs(b.cx - it.first) < 0.06f && abs(b.y2 - it.second) < 0.08f }
        }

    override fun isNonDancerBox(b: Box): Boolean = isNonDancer(b)
}
