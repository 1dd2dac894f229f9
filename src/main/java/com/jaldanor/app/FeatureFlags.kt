/*
 * Holds process-wide switches and numeric knobs as @Volatile fields in one singleton, each with a
 * built-in default that other code reads directly. loadFrom overwrites fields from a JSON object
 * and uses each field's current value as the fallback, so only the keys that are present change
 * anything. A true "baseline" key first runs allOff, which clears a fixed group of recognition,
 * hold, sync and assignment switches. summary renders the current state as one log line, and
 * isBaseline reports whether seven recognition switches are all off. No lock spans several fields,
 * so another thread sees a multi-field update one field at a time.
 */
package com.jaldanor.app

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * 修复补丁的开关中心。
 *
 * [allOff] 一键关闭一组优化回到基线行为；[loadFrom] 从 JSON 按字段覆写。
 * 所有字段都是 volatile 直读。
 */
object FeatureFlags {

    // ── 编码侧 ──
    /** 横拍源按视频 rotation 处理。 */
    @Volatile var respectVideoRotation = true
    /** 编码尺寸内切时保持宽高比。 */
    @Volatile var encFitKeepAspect = true

    // ── 编码尺寸上限注入(验收用) ──
    @Volatile var injectEncMaxLong = 0
    /**
     * Both injected encoder limits default to 0 and are read as ints from inject_enc_max_long and
     * inject_enc_max_short. allOff leaves them as they are, and summary does not print them, so
     * the log line cannot confirm a nonzero injection.
     */
    @Volatile var injectEncMaxShort = 0

    // ── 识别侧：identity-first ──
    /** R1 按 ctx 多帧裁决 overlay；关 = 每个 ctx 只让最后一帧 commit。 */
    @Volatile var r1MultiframeCommit = true
    /** R1 窗④b 进 winning 门。 */
    @Volatile var r1WindowBNoFocus = true
    /** R2b 身份不唯一时允许多锚搜索。 */
    @Volatile var r2bIdentitySearch = true
    /** 重新加入时反证优先于合理性判定。 */
    @Volatile var rejoinCounterEvidenceBeatsPlausible = true
    /** 回头裁剪时临时锁可见候选再精跟一次。 */
    @Volatile var cropRedetect = true
    /** 已验证角色长时间结构不连续时，回头裁剪改镜头。 */
    @Volatile var cropOnBrokenContinuity = true
    /** L1-only 不直接降级(只设 pending，VLM 未裁或拒绝再降)。 */
    @Volatile var vlmOnlyDowngrade = true
    /** 输入变化时仍复用旧 run 的 scene profile。 */
    @Volatile var reuseSceneProfile = true
    /** size 不符需配合 rival candidate 才拒绝；关 = size 不符独斩候选。 */
    @Volatile var sizeMismatchNeedsRival = true
    /** 安全跟随只认真实候选。 */
    @Volatile var safeFollowRealCandidate = true
    /** pending rejoin 不允许远跳。 */
    @Volatile var pendingRejoinNoFarJump = true
    // ── 识别侧：证据链 ──
    /** 低置信单帧救援。 */
    @Volatile var lowconfRescue = true
    /** IoU 强重叠硬筛。 */
    @Volatile var iouStrongVeto = true
    /** 邻域拓扑剪枝(实验门，默认关)。 */
    @Volatile var neighborTopology = false
    /** 遮挡重现后同窗 ReID 改派。 */
    @Volatile var reidRetake = true
    /** re-ID 2-vote。 */
    @Volatile var reidTwoVote = true
    /** re-ID 产的 track index 跳变保护。 */
    @Volatile var reidJumpGuard = true
    /** re-ID 作用范围闸。 */
    @Volatile var reidScopeGate = true
    /** re-ID 设备闸。 */
    @Volatile var reidDeviceGate = true
    // ── 丢失恢复 ──
    /** 丢失目标救援。 */
    @Volatile var deadRescue = false
    /** dead_rescue 的放宽版本。 */
    @Volatile var deadRescueRelaxed = false
    /** 死切/重配前验证身份。 */
    @Volatile var deadSwitchVerify = true
    /** low-sim veto 只在有实时场证据时生效。 */
    @Volatile var lowSimVetoNeedsLiveField = true

    // ── 保持/重新加入 ──
    @Volatile var holdCoversFollowOnly = true
    @Volatile var rejoinStaleNeedsTwoSupports = true
    @Volatile var rejoinSupportIndependentChannels = true
    @Volatile var contExemptOutsideAnchor = true
    @Volatile var staleAnchorCameraContinuity = true
    /**
     * This is the only switch in this hold/rejoin group that defaults to false. It is loaded from
     * camera_adjacent_exempt and always printed by summary.
     */
    @Volatile var cameraAdjacentExempt = false
    @Volatile var lostAnchorBeforeRejoin = true
    @Volatile var holdEvidenceOnlyOverlap = true
    @Volatile var holdSizeVetoFieldScale = true
    @Volatile var holdCamOwnTrackExempt = true
    @Volatile var holdCamOwnTrackHandback = true
    @Volatile var holdCamOwnTrackVacant = true
    @Volatile var holdFollowOnlyBreakAway = true
    @Volatile var seedNeighborComplete = true
    @Volatile var faceMaskSubjectGuard = true

    // ── 同步侧 ──
    /** N9 plan 输出做时间平滑；关 = 逐窗独立 lerp。 */
    @Volatile var vertPlanLerp = true
    /** action-paced 缩放；关 = 固定缩放。 */
    @Volatile var vertActionPacedZoom = true
    /** Beats 覆盖整段长度。 */
    @Volatile var beatsFullLength = true
    /** 节拍分析的采样率/声道按解码器实际输出格式取。 */
    @Volatile var beatsDecoderFormat = true

    // ── 调试输入 ──
    /** 记录跟踪器输入。 */
    @Volatile var recordTrackerInput = false
    /** 非舞者空隙轨迹处理。 */
    @Volatile var nondancerGapTrack = false
    /**
     * Because allOff does not clear this switch, a baseline JSON has to carry
     * nominate_absolute_appearance_floor set to false to turn it off as well.
     */
    @Volatile var nominateAbsoluteAppearanceFloor = true
    /** nominate 去重。 */
    @Volatile var nominateDedup = true
    /** 近邻去重(默认关)。 */
    @Volatile var neighborDedup = false

    /**
     * allOff clears this switch and the JSON key split_reclaim can set it. summary prints it as
     * split_reclaim=T or F.
     */
    @Volatile var splitReclaim = true

    // ── 主体分工 ──
    @Volatile var nominateResolvePartEvidence = true
    /**
     * summary prints this near the start of the line, next to the nominate entries, not in
     * declaration order. Look for depth_shrink_guard right after
     * rejoin_counter_evidence_beats_plausible.
     */
    @Volatile var depthShrinkGuard = true
    /** 按人候选进 assigner。 */
    @Volatile var assignmentNomination = true
    @Volatile var duoAdjacentV2 = true
    /** vert 人像自适应分辨率。 */
    @Volatile var portraitAdaptiveRes = true
    /**
     * allOff clears mergeGuard. It does not clear the next two switches, so under a baseline load
     * multiSubject and trackFramesTonemap keep whatever value they had.
     */
    @Volatile var mergeGuard = true
    /**
     * summary writes multi_subject=T only when this is true, so a log line without that entry
     * means it is off.
     */
    @Volatile var multiSubject = true
    @Volatile var trackFramesTonemap = true

    // ── 渲染侧 ──
    @Volatile var cropHalfExtra = 0f
    /**
     * Float knobs are read with optDouble on the widened current value and then narrowed back to
     * Float. summary prints this one with two decimals, so the default 0.5 logs as 0.50, and
     * prints cropHalfExtra with three, so 0 logs as 0.000.
     */
    @Volatile var holdContinuityMax = 0.5f
    @Volatile var landDimBg = 1.0f
    /**
     * The defaults 1.0, 1.08 and 1.0 for the three land knobs log as 1.00, 1.08 and 1.00. allOff
     * does not touch any of them.
     */
    @Volatile var landBrightFg = 1.08f
    @Volatile var landBlurLevel = 1.0f
    /**
     * summary appends this Boolean directly, so it logs as true or false, not the T/F form that
     * most other entries use.
     */
    @Volatile var vertFillOutside = true
    /**
     * Both the JSON key and the summary label are vert_solo_rx, not the field name. The default
     * 0.7 logs as 0.70.
     */
    @Volatile var vertSoloRxFactor = 0.7f
    @Volatile var landBandStyle = false
    @Volatile var smartPickFrame = true
    @Volatile var alignPickFrame = true
    @Volatile var trimUi = true
    /**
     * This defaults to false and is loaded from trim_pcm_swap16. summary never prints it.
     */
    @Volatile var trimPcmSwap16 = false
    @Volatile var faceMask = true
    /**
     * Read as a float from face_mask_th and printed with two decimals, so the default logs as
     * 0.70. allOff resets neither this value nor faceMask.
     */
    @Volatile var faceMaskTh = 0.7f
    @Volatile var faceMaskPortraitShape = true
    @Volatile var skelGuidedSampling = true
    @Volatile var tonemapNeedsWideGamut = true
    @Volatile var dropTonemapRung = true
    /**
     * Loaded from recovery_door_always_open and printed as T/F. allOff leaves it on.
     */
    @Volatile var recoveryDoorAlwaysOpen = true
    @Volatile var vertCenterFirst = true
    /** 跟随对象一步换尺寸时，竖屏裁窗尺寸平滑缓变。 */
    @Volatile var vertZoomExitSmooth = true

    // ── 诊断/压测 ──
    /** 解码每 N 帧注入一次 stall(0=关)。 */
    @Volatile var forceDecodeStallEveryN = 0
    /**
     * The hang and slow-frame values are Longs read with optLong, and the audio count is an Int
     * read with optInt. All three default to 0, and none of them appears in summary.
     */
    @Volatile var forceHangAfterMs = 0L
    @Volatile var forceSlowFrameMs = 0L
    @Volatile var forceAudioEncFullN = 0
    /** 占用 N 个 codec 会话做压测。 */
    @Volatile var hogCodecsN = 0
    /** 渲染起前先关闭预览。 */
    @Volatile var closePreviewBeforeRender = true
    /** 压测：请求侧跳过 tonemap。 */
    @Volatile var injectSkipTonemapRequest = false
    /**
     * summary always prints this as hevc_blanket_tonemap=T or F, even while it is off.
     */
    @Volatile var hevcBlanketTonemap = false

    // ── 编码档位：是否允许软件编码 ──
    @Volatile var ladderAllowSoftware = true

    // 计数器目前未被使用；consume* 恒返回 false。
    private val forcedStallCounter = AtomicLong(0L)
    private val audioEncFullCounter = AtomicInteger(0)

    /**
     * Each read below passes the field's current value as its fallback, so a missing key leaves
     * that field unchanged. Successive calls layer on top of each other: loading
     * {"crop_redetect":false} and then {"trim_ui":false} leaves both switches off. The snake_case
     * keys do not always mirror the field names, for example hold_covers_followonly sets
     * holdCoversFollowOnly.
     */
    fun loadFrom(flags: JSONObject?) {
        // A null object changes nothing, and the baseline step is skipped too.
        if (flags == null) return
        // baseline = 先 allOff，再被显式字段覆写。
        if (flags.optBoolean("baseline", false)) allOff()
        // Every override from here on runs after the optional allOff. That order is what lets an
        // explicit key win over baseline. Moving these reads above the baseline check would let
        // allOff erase them.
        respectVideoRotation = flags.optBoolean("respect_video_rotation", respectVideoRotation)
        encFitKeepAspect = flags.optBoolean("enc_fit_keep_aspect", encFitKeepAspect)
        // optInt reads the inject limits. A missing key keeps the previous value, which is 0 on a
        // fresh start.
        injectEncMaxLong = flags.optInt("inject_enc_max_long", injectEncMaxLong)
        injectEncMaxShort = flags.optInt("inject_enc_max_short", injectEncMaxShort)
        r1MultiframeCommit = flags.optBoolean("r1_multiframe_commit", r1MultiframeCommit)
        r1WindowBNoFocus = flags.optBoolean("r1_window_b_no_focus", r1WindowBNoFocus)
        r2bIdentitySearch = flags.optBoolean("r2b_identity_search", r2bIdentitySearch)
        rejoinCounterEvidenceBeatsPlausible = flags.optBoolean("rejoin_counter_evidence_beats_plausible", rejoinCounterEvidenceBeatsPlausible)
        cropRedetect = flags.optBoolean("crop_redetect", cropRedetect)
        lowconfRescue = flags.optBoolean("lowconf_rescue", lowconfRescue)
        iouStrongVeto = flags.optBoolean("iou_strong_veto", iouStrongVeto)
        neighborTopology = flags.optBoolean("neighbor_topology", neighborTopology)
        reidRetake = flags.optBoolean("reid_retake", reidRetake)
        reidTwoVote = flags.optBoolean("reid_two_vote", reidTwoVote)
        reidJumpGuard = flags.optBoolean("reid_jump_guard", reidJumpGuard)
        reidScopeGate = flags.optBoolean("reid_scope_gate", reidScopeGate)
        reidDeviceGate = flags.optBoolean("reid_device_gate", reidDeviceGate)
        cropOnBrokenContinuity = flags.optBoolean("crop_on_broken_continuity", cropOnBrokenContinuity)
        pendingRejoinNoFarJump = flags.optBoolean("pending_rejoin_no_far_jump", pendingRejoinNoFarJump)
        vlmOnlyDowngrade = flags.optBoolean("vlm_only_downgrade", vlmOnlyDowngrade)
        reuseSceneProfile = flags.optBoolean("reuse_scene_profile", reuseSceneProfile)
        sizeMismatchNeedsRival = flags.optBoolean("size_mismatch_needs_rival", sizeMismatchNeedsRival)
        safeFollowRealCandidate = flags.optBoolean("safe_follow_real_candidate", safeFollowRealCandidate)
        // Each float field goes through Double in both directions. {"crop_half_extra":0.125}
        // stores 0.125f, which summary logs as 0.125.
        cropHalfExtra = flags.optDouble("crop_half_extra", cropHalfExtra.toDouble()).toFloat()
        holdContinuityMax = flags.optDouble("hold_continuity_max", holdContinuityMax.toDouble()).toFloat()
        holdCoversFollowOnly = flags.optBoolean("hold_covers_followonly", holdCoversFollowOnly)
        trimPcmSwap16 = flags.optBoolean("trim_pcm_swap16", trimPcmSwap16)
        landDimBg = flags.optDouble("land_dim_bg", landDimBg.toDouble()).toFloat()
        landBrightFg = flags.optDouble("land_bright_fg", landBrightFg.toDouble()).toFloat()
        landBlurLevel = flags.optDouble("land_blur_level", landBlurLevel.toDouble()).toFloat()
        vertFillOutside = flags.optBoolean("vert_fill_outside", vertFillOutside)
        vertSoloRxFactor = flags.optDouble("vert_solo_rx", vertSoloRxFactor.toDouble()).toFloat()
        landBandStyle = flags.optBoolean("land_band_style", landBandStyle)
        smartPickFrame = flags.optBoolean("smart_pick_frame", smartPickFrame)
        trimUi = flags.optBoolean("trim_ui", trimUi)
        faceMask = flags.optBoolean("face_mask", faceMask)
        faceMaskTh = flags.optDouble("face_mask_th", faceMaskTh.toDouble()).toFloat()
        faceMaskPortraitShape = flags.optBoolean("face_mask_portrait_shape", faceMaskPortraitShape)
        vertCenterFirst = flags.optBoolean("vert_center_first", vertCenterFirst)
        vertZoomExitSmooth = flags.optBoolean("vert_zoom_exit_smooth", vertZoomExitSmooth)
        vertActionPacedZoom = flags.optBoolean("vert_action_paced_zoom", vertActionPacedZoom)
        alignPickFrame = flags.optBoolean("align_pick_frame", alignPickFrame)
        multiSubject = flags.optBoolean("multi_subject", multiSubject)
        rejoinStaleNeedsTwoSupports = flags.optBoolean("rejoin_stale_needs_two_supports", rejoinStaleNeedsTwoSupports)
        rejoinSupportIndependentChannels = flags.optBoolean("rejoin_support_independent_channels", rejoinSupportIndependentChannels)
        skelGuidedSampling = flags.optBoolean("skel_guided_sampling", skelGuidedSampling)
        recoveryDoorAlwaysOpen = flags.optBoolean("recovery_door_always_open", recoveryDoorAlwaysOpen)
        dropTonemapRung = flags.optBoolean("drop_tonemap_rung", dropTonemapRung)
        tonemapNeedsWideGamut = flags.optBoolean("tonemap_needs_wide_gamut", tonemapNeedsWideGamut)
        trackFramesTonemap = flags.optBoolean("track_frames_tonemap", trackFramesTonemap)
        // The diagnostic counts are plain ints. Zero is the off value that summary uses to hide
        // force_decode_stall_every_n and hog_codecs_n.
        forceDecodeStallEveryN = flags.optInt("force_decode_stall_every_n", forceDecodeStallEveryN)
        hogCodecsN = flags.optInt("hog_codecs_n", hogCodecsN)
        closePreviewBeforeRender = flags.optBoolean("close_preview_before_render", closePreviewBeforeRender)
        injectSkipTonemapRequest = flags.optBoolean("inject_skip_tonemap_request", injectSkipTonemapRequest)
        // The two millisecond values use optLong, so a JSON value above Int range still fits.
        forceHangAfterMs = flags.optLong("force_hang_after_ms", forceHangAfterMs)
        forceSlowFrameMs = flags.optLong("force_slow_frame_ms", forceSlowFrameMs)
        forceAudioEncFullN = flags.optInt("force_audio_enc_full_n", forceAudioEncFullN)
        hevcBlanketTonemap = flags.optBoolean("hevc_blanket_tonemap", hevcBlanketTonemap)
        ladderAllowSoftware = flags.optBoolean("ladder_allow_software", ladderAllowSoftware)
        vertPlanLerp = flags.optBoolean("vert_plan_lerp", vertPlanLerp)
        beatsFullLength = flags.optBoolean("beats_full_length", beatsFullLength)
        beatsDecoderFormat = flags.optBoolean("beats_decoder_format", beatsDecoderFormat)
        contExemptOutsideAnchor = flags.optBoolean("cont_exempt_outside_anchor", contExemptOutsideAnchor)
        staleAnchorCameraContinuity = flags.optBoolean("stale_anchor_camera_continuity", staleAnchorCameraContinuity)
        deadRescue = flags.optBoolean("dead_rescue", deadRescue)
        deadRescueRelaxed = flags.optBoolean("dead_rescue_relaxed", deadRescueRelaxed)
        lowSimVetoNeedsLiveField = flags.optBoolean("low_sim_veto_needs_live_field", lowSimVetoNeedsLiveField)
        deadSwitchVerify = flags.optBoolean("dead_switch_verify", deadSwitchVerify)
        depthShrinkGuard = flags.optBoolean("depth_shrink_guard", depthShrinkGuard)
        nominateAbsoluteAppearanceFloor = flags.optBoolean("nominate_absolute_appearance_floor", nominateAbsoluteAppearanceFloor)
        nominateResolvePartEvidence = flags.optBoolean("nominate_resolve_part_evidence", nominateResolvePartEvidence)
        cameraAdjacentExempt = flags.optBoolean("camera_adjacent_exempt", cameraAdjacentExempt)
        lostAnchorBeforeRejoin = flags.optBoolean("lost_anchor_before_rejoin", lostAnchorBeforeRejoin)
        holdEvidenceOnlyOverlap = flags.optBoolean("hold_evidence_only_overlap", holdEvidenceOnlyOverlap)
        holdSizeVetoFieldScale = flags.optBoolean("hold_size_veto_field_scale", holdSizeVetoFieldScale)
        holdCamOwnTrackExempt = flags.optBoolean("hold_cam_own_track_exempt", holdCamOwnTrackExempt)
        holdCamOwnTrackHandback = flags.optBoolean("hold_cam_own_track_handback", holdCamOwnTrackHandback)
        holdCamOwnTrackVacant = flags.optBoolean("hold_cam_own_track_vacant", holdCamOwnTrackVacant)
        holdFollowOnlyBreakAway = flags.optBoolean("hold_follow_only_break_away", holdFollowOnlyBreakAway)
        seedNeighborComplete = flags.optBoolean("seed_neighbor_complete", seedNeighborComplete)
        faceMaskSubjectGuard = flags.optBoolean("face_mask_subject_guard", faceMaskSubjectGuard)
        mergeGuard = flags.optBoolean("merge_guard", mergeGuard)
        assignmentNomination = flags.optBoolean("assignment_nomination", assignmentNomination)
        duoAdjacentV2 = flags.optBoolean("duo_adjacent_v2", duoAdjacentV2)
        portraitAdaptiveRes = flags.optBoolean("portrait_adaptive_res", portraitAdaptiveRes)
        nondancerGapTrack = flags.optBoolean("nondancer_gap_track", nondancerGapTrack)
        splitReclaim = flags.optBoolean("split_reclaim", splitReclaim)
        nominateDedup = flags.optBoolean("nominate_dedup", nominateDedup)
        neighborDedup = flags.optBoolean("neighbor_dedup", neighborDedup)
        recordTrackerInput = flags.optBoolean("record_tracker_input", recordTrackerInput)
    }

    /** 一键关闭一组优化，回到基线行为。未列出的开关保持原值。 */
    fun allOff() {
        // This clears the seven flags that isBaseline checks, among others, so isBaseline is true
        // right after it. It leaves several flags alone: every reid gate,
        // rejoinCounterEvidenceBeatsPlausible, pendingRejoinNoFarJump, holdCoversFollowOnly, both
        // rejoin-support flags, contExemptOutsideAnchor, lowSimVetoNeedsLiveField,
        // depthShrinkGuard, nominateAbsoluteAppearanceFloor, nominateResolvePartEvidence,
        // multiSubject, trackFramesTonemap, and all rendering, encoder and diagnostic values.
        // cameraAdjacentExempt, deadRescue and deadRescueRelaxed are already off by default, so
        // clearing them only matters after a load has turned them on.
        r1MultiframeCommit = false; r1WindowBNoFocus = false; r2bIdentitySearch = false
        cropRedetect = false; cropOnBrokenContinuity = false
        vlmOnlyDowngrade = false; reuseSceneProfile = false
        sizeMismatchNeedsRival = false; safeFollowRealCandidate = false
        // Together with the next line, this clears all four sync-side switches: plan lerp,
        // action-paced zoom and both beats switches.
        vertPlanLerp = false
        vertActionPacedZoom = false; beatsFullLength = false; beatsDecoderFormat = false
        cameraAdjacentExempt = false; staleAnchorCameraContinuity = false
        lostAnchorBeforeRejoin = false
        holdEvidenceOnlyOverlap = false; holdSizeVetoFieldScale = false
        holdCamOwnTrackExempt = false
        holdCamOwnTrackHandback = false; holdCamOwnTrackVacant = false; holdFollowOnlyBreakAway = false
        // Only the subject guard is cleared here. faceMask, faceMaskTh and faceMaskPortraitShape
        // are rendering values and keep their settings.
        seedNeighborComplete = false; faceMaskSubjectGuard = false
        mergeGuard = false; assignmentNomination = false; duoAdjacentV2 = false
        portraitAdaptiveRes = false
        nondancerGapTrack = false; splitReclaim = false
        nominateDedup = false; neighborDedup = false
        // neighborTopology already defaults off, so on a fresh start this line changes only
        // lowconfRescue and iouStrongVeto.
        lowconfRescue = false; iouStrongVeto = false; neighborTopology = false
        // deadSwitchVerify is the one switch on this line that defaults on, so it is the only one
        // that changes on a fresh start.
        deadRescue = false; deadRescueRelaxed = false; deadSwitchVerify = false
    }

    /**
     * Builds a single space-separated key=value line that starts with FLAGS, for logs. Some labels
     * differ from the loadFrom keys (r1_multiframe, r1_winB_nofocus, crop_on_broken_cont), so a
     * logged label cannot always be pasted back as a JSON key. With the defaults the line begins
     * "FLAGS r1_multiframe=T r1_winB_nofocus=T r2b_identity_search=T".
     */
    fun summary(): String = buildString {
        append("FLAGS r1_multiframe=").append(onOff(r1MultiframeCommit))
        append(" r1_winB_nofocus=").append(onOff(r1WindowBNoFocus))
        append(" r2b_identity_search=").append(onOff(r2bIdentitySearch))
        append(" rejoin_counter_evidence_beats_plausible=").append(onOff(rejoinCounterEvidenceBeatsPlausible))
        append(" depth_shrink_guard=").append(onOff(depthShrinkGuard))
        append(" nominate_absolute_appearance_floor=").append(onOff(nominateAbsoluteAppearanceFloor))
        append(" nominate_resolve_part_evidence=").append(onOff(nominateResolvePartEvidence))
        append(" crop_redetect=").append(onOff(cropRedetect))
        append(" lowconf_rescue=").append(onOff(lowconfRescue))
        append(" iou_strong_veto=").append(onOff(iouStrongVeto))
        append(" neighbor_topology=").append(onOff(neighborTopology))
        append(" reid_retake=").append(onOff(reidRetake))
        append(" reid_two_vote=").append(onOff(reidTwoVote))
        append(" reid_jump_guard=").append(onOff(reidJumpGuard))
        append(" reid_scope_gate=").append(onOff(reidScopeGate))
        append(" reid_device_gate=").append(onOff(reidDeviceGate))
        append(" crop_on_broken_cont=").append(onOff(cropOnBrokenContinuity))
        append(" vlm_only_downgrade=").append(onOff(vlmOnlyDowngrade))
        append(" reuse_scene_profile=").append(onOff(reuseSceneProfile))
        append(" size_mismatch_needs_rival=").append(onOff(sizeMismatchNeedsRival))
        append(" safe_follow_real_candidate=").append(onOff(safeFollowRealCandidate))
        // String.format with "%.3f" rounds half-up for display only. The stored Float is not
        // changed.
        append(" crop_half_extra=").append("%.3f".format(cropHalfExtra))
        append(" hold_continuity_max=").append("%.2f".format(holdContinuityMax))
        append(" hold_covers_followonly=").append(onOff(holdCoversFollowOnly))
        append(" pending_rejoin_no_far_jump=").append(onOff(pendingRejoinNoFarJump))
        append(" land_dim_bg=").append("%.2f".format(landDimBg))
        append(" land_bright_fg=").append("%.2f".format(landBrightFg))
        append(" land_blur_level=").append("%.2f".format(landBlurLevel))
        append(" vert_fill_outside=").append(vertFillOutside)
        append(" vert_solo_rx=").append("%.2f".format(vertSoloRxFactor))
        append(" land_band_style=").append(onOff(landBandStyle))
        // These inline if/else expressions give the same T/F result as onOff.
        append(" smart_pick_frame=").append(if (smartPickFrame) "T" else "F")
        append(" trim_ui=").append(if (trimUi) "T" else "F")
        append(" rejoin_stale_needs_two_supports=").append(if (rejoinStaleNeedsTwoSupports) "T" else "F")
        append(" rejoin_support_independent_channels=").append(if (rejoinSupportIndependentChannels) "T" else "F")
        append(" skel_guided_sampling=").append(if (skelGuidedSampling) "T" else "F")
        append(" recovery_door_always_open=").append(if (recoveryDoorAlwaysOpen) "T" else "F")
        append(" drop_tonemap_rung=").append(if (dropTonemapRung) "T" else "F")
        append(" tonemap_needs_wide_gamut=").append(if (tonemapNeedsWideGamut) "T" else "F")
        append(" track_frames_tonemap=").append(if (trackFramesTonemap) "T" else "F")
        // This entry appears only for a positive count. A value of 5 adds "
        // force_decode_stall_every_n=5"; 0 or a negative value adds nothing.
        if (forceDecodeStallEveryN > 0) append(" force_decode_stall_every_n=").append(forceDecodeStallEveryN)
        if (hogCodecsN > 0) append(" hog_codecs_n=").append(hogCodecsN)
        // Like vert_fill_outside, this appends the raw Boolean, so it logs true or false.
        append(" close_preview_before_render=").append(closePreviewBeforeRender)
        // Only the true case is printed, so this entry is either " inject_skip_tonemap_request=T"
        // or absent.
        if (injectSkipTonemapRequest) append(" inject_skip_tonemap_request=T")
        append(" hevc_blanket_tonemap=").append(if (hevcBlanketTonemap) "T" else "F")
        append(" ladder_allow_software=").append(if (ladderAllowSoftware) "T" else "F")
        append(" cont_exempt_outside_anchor=").append(onOff(contExemptOutsideAnchor))
        append(" stale_anchor_camera_continuity=").append(onOff(staleAnchorCameraContinuity))
        append(" dead_rescue=").append(onOff(deadRescue))
        append(" dead_rescue_relaxed=").append(onOff(deadRescueRelaxed))
        append(" dead_switch_verify=").append(onOff(deadSwitchVerify))
        append(" low_sim_veto_needs_live_field=").append(onOff(lowSimVetoNeedsLiveField))
        append(" camera_adjacent_exempt=").append(onOff(cameraAdjacentExempt))
        append(" lost_anchor_before_rejoin=").append(onOff(lostAnchorBeforeRejoin))
        append(" hold_evidence_only_overlap=").append(onOff(holdEvidenceOnlyOverlap))
        append(" hold_size_veto_field_scale=").append(onOff(holdSizeVetoFieldScale))
        append(" hold_cam_own_track_exempt=").append(onOff(holdCamOwnTrackExempt))
        append(" hold_cam_own_track_handback=").append(onOff(holdCamOwnTrackHandback))
        append(" hold_cam_own_track_vacant=").append(onOff(holdCamOwnTrackVacant))
        append(" hold_follow_only_break_away=").append(onOff(holdFollowOnlyBreakAway))
        append(" seed_neighbor_complete=").append(onOff(seedNeighborComplete))
        append(" face_mask_subject_guard=").append(onOff(faceMaskSubjectGuard))
        append(" merge_guard=").append(onOff(mergeGuard))
        append(" assignment_nomination=").append(onOff(assignmentNomination))
        append(" duo_adjacent_v2=").append(onOff(duoAdjacentV2))
        append(" portrait_adaptive_res=").append(onOff(portraitAdaptiveRes))
        append(" nondancer_gap_track=").append(onOff(nondancerGapTrack))
        append(" split_reclaim=").append(onOff(splitReclaim))
        append(" nominate_dedup=").append(onOff(nominateDedup))
        append(" neighbor_dedup=").append(onOff(neighborDedup))
        append(" face_mask=").append(onOff(faceMask))
        append(" face_mask_th=").append("%.2f".format(faceMaskTh))
        append(" face_mask_portrait_shape=").append(onOff(faceMaskPortraitShape))
        append(" vert_center_first=").append(onOff(vertCenterFirst))
        append(" vert_zoom_exit_smooth=").append(onOff(vertZoomExitSmooth))
        append(" vert_action_paced_zoom=").append(onOff(vertActionPacedZoom))
        append(" beats_decoder_format=").append(onOff(beatsDecoderFormat))
        append(" align_pick_frame=").append(onOff(alignPickFrame))
        if (multiSubject) append(" multi_subject=T")
        // isBaseline is evaluated at call time, from the same seven switches allOff clears. When
        // it holds, two spaces and a marker are appended, so the line after a plain baseline load
        // ends with that marker.
        if (isBaseline) append("  [BASELINE 全关]")
    }

    /** 识别侧核心开关是否全关。 */
    val isBaseline: Boolean
        get() = !r1MultiframeCommit && !r1WindowBNoFocus && !r2bIdentitySearch && !cropRedetect &&
            !vlmOnlyDowngrade && !reuseSceneProfile && !sizeMismatchNeedsRival

    /**
     * This maps true to "T" and false to "F". It is private and used only by summary.
     */
    private fun onOff(b: Boolean) = if (b) "T" else "F"

    /** 恒返回 false。 */
    fun consumeAudioEncFull(): Boolean = false

    /** 恒返回 false。 */
    fun consumeForcedStall(): Boolean = false
}
