/*
 * Chooses between two tracker candidates by summing signed evidence terms into one margin, where
 * positive weights favor top2 and negative weights favor top1. Identity similarity, non-dancer
 * boxes, occluder likeness and roster likeness each add one term. Part similarity adds a term only
 * when both the feature flag and fromNomination are set. top2 wins only when the margin reaches
 * 0.1; otherwise top1 is kept. Camera distance and continuity go into the audit string alone,
 * which records every nonzero term and whether the pick fell back to top1.
 */
package com.jaldanor.app

import java.util.ArrayList

/**
 * 在 tracker 的两个候选间挑一个:各项证据累加成 margin(正 → top2),
 * |margin| 达到阈值才算解析成功,否则回落到 top1;证据与结果写进审计串。
 */
object LocalTwoCandidateResolver {
    class Result(val picked: Det, val audit: String)

    private const val MIN_MARGIN = 0.1f

    fun resolve(
        top1: Det,
        top2: Det,
        cam: TrackingState,
        profile: SceneProfile,
        identity: SubjectIdentityProfile,
        /** true 时(有 nominated 身份入口)才允许 part 证据参与 margin(flag-gated)。 */
        fromNomination: Boolean = false,
    ): Result {
        val evidence = ArrayList<String>()
        var margin = 0f
        fun push(tag: String, w: Float) {
            // Terms within 1e-4 of zero are dropped from both the margin and the evidence list, so
            // the audit shows only tags that contributed.
            if (kotlin.math.abs(w) <= 1e-4f) return
            margin += w
            evidence += "$tag→${if (w > 0f) "t2" else "t1"}" + "%.2f".format(kotlin.math.abs(w))
        }
        // 身份:更像主体的候选得分
        val p1 = if (top1.hist != null) subjSim(identity, top1, false) else 0f
        val p2 = if (top2.hist != null) subjSim(identity, top2, false) else 0f
        push("profile", p2 - p1)
        // 非舞者框罚
        push("nonDancer", (if (profile.isNonDancer(top1.box)) 1f else 0f) - (if (profile.isNonDancer(top2.box)) 1f else 0f))
        // 遮挡体:像它 → 罚
        profile.occluderCard?.let { occ ->
            val o1 = top1.hist?.let { AppearanceHist.correl(it, occ) } ?: 0f
            val o2 = top2.hist?.let { AppearanceHist.correl(it, occ) } ?: 0f
            push("occluder", o1 - o2)
        }
        // 名册:像名册里某人 → 罚
        fun bestMember(d: Det): Float {
            val h = d.hist ?: return 0f
            var best = 0f
            for (m in profile.roster) best = maxOf(best, AppearanceHist.correl(h, m.hist))
            return best
        }
        // Each side's roster penalty is its highest correlation with any member, floored at 0, so
        // an empty roster adds nothing.
        push("roster", bestMember(top1) - bestMember(top2))
        // part 证据:仅 nominateResolvePartEvidence 开时参与,两候选的槽均值都有效才算。
        if (FeatureFlags.nominateResolvePartEvidence && fromNomination) {
            val s1 = partMatch(identity, top1)
            val s2 = partMatch(identity, top2)
            if (!s1.isNaN() && !s2.isNaN()) push("part", s2 - s1)
        }
        val switchToTop2 = margin >= MIN_MARGIN
        // A margin strictly between -0.1 and 0.1, such as 0.06, still picks top1 but reports
        // fallback_to_geometry_top1. A margin of -0.1 or below keeps top1 as a resolved pick.
        val keepTop1 = (-margin) >= MIN_MARGIN
        val used = switchToTop2 || keepTop1
        val picked = if (switchToTop2) top2 else top1
        val reason = if (used) "local_two_candidate_resolve" else "fallback_to_geometry_top1"

        // These distances and continuity scores feed only the audit string and never affect the
        // pick.
        val d1 = kotlin.math.abs(top1.box.cx - cam.focusCx)
        val d2 = kotlin.math.abs(top2.box.cx - cam.focusCx)
        val c1 = ContinuitySelector.continuity(top1.box, cam.cameraFollowBox)
        val c2 = ContinuitySelector.continuity(top2.box, cam.cameraFollowBox)
        val tag = "twoCand=used(local_two_candidate_used top1@cx%.2f(cont%.2f dist%.2f) top2@cx%.2f(cont%.2f dist%.2f) evid[%s] pick=%s fellBackGeometry=%s reason=%s)"
            .format(
                top1.box.cx, c1, d1, top2.box.cx, c2, d2,
                evidence.joinToString(","), if (picked === top1) "top1" else "top2", !used, reason,
            )
        return Result(picked, tag)
    }

    /**
     * 每槽 sim(identity.subjParts[i], parts[i]) 的均值(两侧都要有的槽才计)。
     * det.parts 为空或没有可比的槽 → NaN(不算证据)。
     */
    private fun partMatch(identity: SubjectIdentityProfile, det: Det): Float {
        val cand = det.parts ?: return Float.NaN
        var sum = 0f
        var n = 0
        for (i in identity.subjParts.indices) {
            val s = identity.subjParts[i] ?: continue
            val c = cand.getOrNull(i) ?: continue
            sum += AppearanceHist.correl(s, c)
            n++
        }
        // Averages only the slots present on both sides, so a det with fewer parts simply skips
        // the trailing slots.
        return if (n == 0) Float.NaN else sum / n
    }
}
