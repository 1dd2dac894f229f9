/*
 * Keeps a hand-written catalogue of the app's switches as a read-only list of Entry records, built
 * once when the object is first accessed. Each record carries a kind from K, a status from S, and
 * free strings for its names, default value, FLAGS-row key, introduction marker and remark. K and
 * S only label records. No method here reads, filters or changes the list, and no field is
 * computed from another. Any report or check over the switches must walk ENTRIES and read the
 * stored fields, so adding a switch means writing every field by hand and keeping them consistent.
 */
package com.jaldanor.app

/**
 * 开关台账:每个开关一行,登记键名、Kotlin 名、类别、状态、默认值、FLAGS 行键名、引入日期与备注。
 */
object FeatureFlagLedger {
    /**
     * Supplies Entry.kind and is set per entry, independent of where the entry sits in ENTRIES.
     * close_preview_before_render is RENDER inside the run of debug entries, and
     * face_mask_subject_guard is RENDER among IDENTITY entries. beats_decoder_format and
     * vert_zoom_exit_smooth are RENDER among UPSTREAM ones. Grouping by kind therefore has to read
     * this field, not list position. In the current entries every K.DEBUG_ONLY record also has
     * status S.DEBUG_ONLY, and no other record has either. The two enums are separate types,
     * though, and nothing here ties one to the other.
     */
    enum class K { IDENTITY, UPSTREAM, RENDER, DEBUG_ONLY }

    /**
     * Status records whether a switch takes effect. It is written by hand next to the default, not
     * derived from it, so the default string cannot stand in for it. The NO_INPUT entry defaults
     * to "true" yet has nothing to act on, and the DEBUG_ONLY entries mix "0", "0L", "false" and
     * "true". In ENTRIES every SHIPPING_ON entry defaults to "true", and every SHIPPING_OFF
     * and NEVER_ON entry defaults to "false".
     */
    enum class S {
        /**
         * Used across IDENTITY, RENDER and UPSTREAM kinds, never with K.DEBUG_ONLY. Five entries
         * with this status have an empty flagsKey: enc_fit_keep_aspect, multi_subject,
         * vert_plan_lerp, beats_full_length and respect_video_rotation. So this status does not
         * imply a FLAGS-row key, and a FLAGS-row listing is not a list of switches that are on.
         * Moving an entry into or out of this status should come with the matching default edit in
         * the same entry, to or from "true", so the status/default pairing seen across ENTRIES
         * still holds.
         */
        SHIPPING_ON,        // 发版中且开
        /**
         * Six entries use it: dead_rescue, dead_rescue_relaxed and neighbor_topology (IDENTITY),
         * land_band_style and trim_pcm_swap16 (RENDER), and hevc_blanket_tonemap (UPSTREAM). All
         * default to "false", the same string carried by the PENDING_V14 and NEVER_ON entries.
         * Code that only parses default cannot tell these three statuses apart; the status field
         * is the only place the difference is stored. trim_pcm_swap16 has an empty flagsKey, while
         * the other five keep a flagsKey equal to their key.
         */
        SHIPPING_OFF,       // 已发版但关
        /**
         * Two entries use it, camera_adjacent_exempt and nondancer_gap_track. Both are IDENTITY,
         * both default to "false", and both keep a flagsKey equal to their key. The rule stated on
         * S about defaults does not cover this status, so nothing written here fixes which default
         * a PENDING_V14 entry must have. The two current ones match the "false" default of the off
         * statuses, and a check that expects "false" here is relying on those two entries as
         * written.
         */
        PENDING_V14,
        /**
         * Only neighbor_dedup uses it. That entry is IDENTITY, defaults to "false" and keeps a
         * non-empty flagsKey, so a switch marked off in every release is still not marked as left
         * out of the FLAGS row. Apart from the status value itself, its fields have the same shape
         * as a SHIPPING_OFF entry's. Code that must keep such a switch from ever being turned on
         * can only find it by comparing status, not default or flagsKey.
         */
        NEVER_ON,           // 任何版本都是关
        /**
         * No entry in ENTRIES currently uses this status.
         */
        NO_CALLER,          // 没有调用点,开了也不生效
        /**
         * Only vlm_only_downgrade uses it, an IDENTITY entry with a non-empty flagsKey equal to
         * its key. Because its default is "true", a count of switches on by default that reads
         * only default includes it alongside the SHIPPING_ON entries. For example, filtering
         * ENTRIES on default == "true" returns it together with trim_ui (DEBUG_ONLY). Leaving both
         * out needs an explicit status check.
         */
        NO_INPUT,           // 没有任何输入可管
        /**
         * Eight entries use it, and each is also of kind K.DEBUG_ONLY. Four keep a flagsKey
         * (force_decode_stall_every_n, inject_skip_tonemap_request, hog_codecs_n, trim_ui) and
         * four leave it empty. Defaults are stored as source text, so "0" and "0L" stay different
         * strings even though both write zero. Comparing defaults as text treats
         * force_audio_enc_full_n ("0") and force_hang_after_ms ("0L") as different. trim_ui is the
         * only one here defaulting to "true".
         */
        DEBUG_ONLY,         // 故障注入 / 调试用
        /**
         * Nine entries use it, spread over all three non-debug kinds: hold_continuity_max
         * (IDENTITY), crop_half_extra (UPSTREAM) and seven RENDER entries. The default literals
         * are written unevenly: "0.7f" next to "0.70f", "1.0f" next to "1.00f", "0f" for
         * crop_half_extra, and plain "0" for inject_enc_max_long and inject_enc_max_short. Read as
         * Float values, "1.00f" and "1.0f" are both 1.0, but as raw strings they compare unequal.
         * Any tool that compares or parses these defaults must accept both the suffixed and the
         * unsuffixed forms.
         */
        THRESHOLD,          // 非布尔,连续旋钮
    }

    /**
     * One entry per switch, kept in the order written. Nothing in this object sorts, groups or
     * validates the list, so unique keys and the agreement of status, default and flagsKey rest
     * entirely on the entries as written. The list is built once, when the object is first
     * touched, and is exposed read-only as List. The three names of an entry are not derived from
     * one another. key "vert_solo_rx" maps to kotlinName vertSoloRxFactor. flagsKey can also
     * differ from key: "r1_multiframe_commit" uses "r1_multiframe", "r1_window_b_no_focus" uses
     * "r1_winB_nofocus", and "crop_on_broken_continuity" uses "crop_on_broken_cont". Any lookup by
     * one name must therefore read the stored field rather than rebuild it from another. An empty
     * flagsKey marks a switch the FLAGS row leaves out, as with record_tracker_input. multi_subject
     * is the exception: its flagsKey is empty, yet the row shows it while it is on. An empty note
     * only means no remark was written.
     */
    val ENTRIES: List<Entry> = listOf(
        Entry(
            "force_audio_enc_full_n", "forceAudioEncFullN", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "0", "", "未记",
            note = "音频编码器满槽的故障注入。被 FeatureFlags.consumeAudioEncFull() 读,该 helper 在 AudioFader.kt 有【真调用点】。⚠️ 2026-09-06 更正:此条原标 NO_CALLER 是【错的】,已加门⑥ retirementStatusMatchesReality 防复发。演练要点见 AudioFader 处注释(0803 那次白跑:前 200 次全打在普通帧上,EOS 在第 1876 帧)"
        ),
        Entry(
            "force_decode_stall_every_n", "forceDecodeStallEveryN", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "0", "force_decode_stall_every_n", "2026-08-02",
            note = "解码停滞的故障注入,用来演练自愈梯子。被 FeatureFlags.consumeForcedStall() 读,该 helper 有【两个真调用点】:FrameSampler(抽帧侧) 与 VideoRenderer(渲染侧)。⚠️ 2026-09-06 更正:此条原标『注入点已经没了、演练能力已失效』是【错的】——手写状态列没有任何门核对,静默错了半年,是我为了向用户请示才偶然核出来的。已加门⑥ retirementStatusMatchesReality 防复发"
        ),
        Entry(
            "inject_skip_tonemap_request", "injectSkipTonemapRequest", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "false", "inject_skip_tonemap_request", "2026-09-06",
            note = "假装厂商无视 tone-map 请求(抽帧侧不发那个键)。为「认人开局就认错人」那条线加。🔴 2026-09-06 实测订正:它复现的是【我们自己撤请求】(自愈梯子②a),**不是【厂商不理会请求】** —— vivo 上打开它之后画面确实变了(开/关两轮 track_log 差 10670 行),但主角照样检得出、锚点照样吸对,复现不出华为那边的漏检。两颗解码器「没转换」时吐的像素不是一回事。别拿它当「厂商不转」的代替品"
        ),
        Entry(
            "force_hang_after_ms", "forceHangAfterMs", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "0L", "", "未记",
            note = ""
        ),
        Entry(
            "hog_codecs_n", "hogCodecsN", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "0", "hog_codecs_n", "2026-09-15",
            note = "编解码器预算的故障注入:成片页发起渲染前先占住 N 个同类解码器,把本机预算压到和报问题那台一样紧。为「改了人物大小/打码就重渲不出来」那条线加 —— 那种失败本机怎么试都复现不出来。被 CodecHog.acquire() 读,调用点在 MainActivity.renderMode。⚠️ 只在【成片页发起】的渲染上生效,这样才复现得出「首次生成成功、重渲失败」那个形状"
        ),
        Entry(
            "close_preview_before_render", "closePreviewBeforeRender", K.RENDER, S.SHIPPING_ON,
            "true", "close_preview_before_render", "2026-09-15",
            note = "成片页点重新渲染前先关掉单帧预览的解码器会话。**2026-09-15 用户拍板翻默认 true**,随 V14_诊断2 发给回传用户验证。依据=单变量对照实测(配 hog_codecs_n 把本机预算压到刚好不够):预览开着→降档梯5级全抛 CodecException 1100 资源不足、半秒跑完;预览关掉→第一级就成功。代价=重渲后那一张预览由复用(14~40ms)变成重建会话(172~232ms,实测中位 ~186ms)。要关回现状做对照用 seed.json close_preview_before_render=false"
        ),
        Entry(
            "force_slow_frame_ms", "forceSlowFrameMs", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "0L", "", "未记",
            note = ""
        ),
        Entry(
            "record_tracker_input", "recordTrackerInput", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "false", "", "2026-09-05",
            note = "认人内核输入录制口(第 0 期)。只写不读,刻意不进 FLAGS 行"
        ),
        Entry(
            "trim_ui", "trimUi", K.DEBUG_ONLY, S.DEBUG_ONLY,
            "true", "trim_ui", "2026-07-30",
            note = ""
        ),
        Entry(
            "assignment_nomination", "assignmentNomination", K.IDENTITY, S.SHIPPING_ON,
            "true", "assignment_nomination", "未记",
            note = "追 iOS ③ 配对提名。同上 (源码行尾注:🔴 V13(2026-09-04)发版关掉:本版是「不带认人改动」的包,认人一律回 V12 行为。重开=补跑全库 115 条)"
        ),
        Entry(
            "camera_adjacent_exempt", "cameraAdjacentExempt", K.IDENTITY, S.PENDING_V14,
            "false", "camera_adjacent_exempt", "未记",
            note = "追 iOS ① 镜头冻结豁免。V13 关掉(不带认人改动)。🔴 有未修完的缺陷,修复在分支 fix/a02-hold-exempt-overlap-20260901(未合) (源码行尾注:🔴 V13(2026-09-04)发版关掉:本版是「不带认人改动」的包,认人一律回 V12 行为。重开=补跑全库 115 条)"
        ),
        Entry(
            "lost_anchor_before_rejoin", "lostAnchorBeforeRejoin", K.IDENTITY, S.SHIPPING_ON,
            "true", "lost_anchor_before_rejoin", "2026-09-20",
            note = "PHX0912 窗口一:掉出强确认那一帧召回读到上一次丢失的旧锚(纲领 §10 要求取最近一次强确认的 lastStrongBox),旁人站在旧锚上被提名。赋值提前到 tryLocalRejoin 之前。🔴 默认关:真机未验 ✅ 2026-09-20 用户拍板翻默认开(合入 main 同时翻,否则发版包里修复不生效)。依据:影响面 103 一致/4 有差异/12 不作数,上机 13 条逐条带框图判(变好 7/零变化 5/目标 1,0 条变差),打码主角红线 0 违反、旁人漏打率 8.95%→8.41%,用户看片裁定 目标case=修好;回退=无"
        ),
        Entry(
            "hold_cam_own_track_exempt", "holdCamOwnTrackExempt", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_cam_own_track_exempt", "2026-09-23",
            note = "P07 主角被前排挡住时镜头冻住(25.25~35.50 共 41 帧空镜 + 15.50~19.00)。hold 条件甲判「是不是要跳到别人」用的是身份证据(外观 severe/尺寸——纲领 §4/§11 只能定强弱)与掺形状、冻结时参照框一并冻住的连续分。本开关改判这件事本身:①身份链已过保鲜期(短暂遮挡先等她自己回来)②被拒候选就是镜头自己一路跟着的那个框(镜头框可达内连续分最高)③与镜头框重叠④相对镜头位移≤JUMP_TOL,外加场上没有更接近身份锚点的框 ⇒ 不是跳人,不冻,走既有 SAFE 跟住(不写记忆,纲领 §6)。零新造常量。🔴 默认关:真机未验。离线(配 split_reclaim):全库最终趟更贴 iOS 112/更远 5、受影响 6 条,P07 超线 56→13;影响面 一致/有差异/不作数 见线文档;保真度 119/119"
        ),
        Entry(
            "hold_cam_own_track_handback", "holdCamOwnTrackHandback", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_cam_own_track_handback", "2026-09-23",
            note = "方案第3版:补 hold_cam_own_track_exempt 漏掉的那一半。冻结原本同时干两件事——不让镜头乱动、把选人参照物钉在主角最后位置上;第2版只放开第一件,第二件被一并丢掉 ⇒ 镜头跟上盖住主角的合框后,此后每帧 iou/dx/hRatio 全相对合框算、合框 iou 0.8+ 自我印证,主角再露面也赢不了排序(V04 7.75~13.25 跟错 5.5 秒,9.75/10.00 把主角本人的脸打了码=红线)。本开关在豁免跟随期内每帧判一次「主角自己回到锚点上了没有」:②锚点可达内最接近锚点的框 ③≠当前跟的 ④与锚点 iou≥0.30 且 |Δcx|≤JUMP_TOL ⑤交还位移≤JUMP_TOL ⑥当前跟的框比锚点高出>LOWCONF_H_TOL(=并框/前景人) ⇒ 跟随交还给她,不写记忆(纲领 §6/§10)。唯一新造常量 iou 阈值 0.30(0.20/0.30 结果相同、0.40 过严、去掉则 P07/R06 误触发)。🔴 默认关:真机未验。日志层试算(17 条真机):V04 交还 8 帧且 8/8 与基线同帧镜头一致,其余 16 条 0 帧"
        ),
        Entry(
            "hold_cam_own_track_vacant", "holdCamOwnTrackVacant", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_cam_own_track_vacant", "2026-09-24",
            note = "⭐ U04 末秒(36.50~37.00)主角被前排舞者挡住、她自己的检测框整个消失 ⇒ 承接者变成遮挡者的框、外观 severe ⇒ 资格 NO_CREDIBLE ⇒ 连续分 0.327<0.50 ⇒ 纯 hold,镜头冻在 0.382 —— 那儿是空墙。给 hold_cam_own_track_exempt 的放行前提补第二条、与「身份链已过保鲜期 1.5s」并列:hold 要钉住的那个位置(prevCameraFollowBox.cx)本帧没有任何检测框覆盖它。理由:原前提「短暂遮挡先等一等,她多半马上自己回来」依赖「她还在那儿」;冻结点上一个框都没有时该前提不成立,冻结守的是空地,而纲领 §6 要的是守住主角可能重新出现的位置。纯位置几何、零新造常量,其余四条判据一字不动。实测(全库119条离线回放第0趟):整个拿掉保鲜期前提会新放行 38 帧/21 条、含 5 处已知回退(V04 3.75/A02 11.50/I03 53.25/MOMOv8 2.75/D06 49.25);换成本判据只剩 2 帧/2 条(U04 36.50 目标、Y04 27.00),5 处已知回退与反例组(P07 10.50/15.50、B08 12.75)全部仍被挡住。🔴 2026-09-24 翻默认开:用户裁定「目标case=修好;回退=无」。真机 18 条=14 条逐帧0差异(含成品 R06/B08/P07、已知回退 V04/A02、金标准 C04)/超0.01线3条(U04 36.75+37.00 目标、V05 3.25、X01 36.75,后两条用户裁无回退)/Y04 27.25 差0.006线下;打码红线0违反;关=改动前(保真度119/119)"
        ),
        Entry(
            "hold_follow_only_break_away", "holdFollowOnlyBreakAway", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_follow_only_break_away", "2026-10-03",
            note = "B08 线(B 视频 31 秒点名,倒着跑 17.50 跟到紫衣 B07):hold 第三条——资格 FOLLOW_ONLY 且与上一帧镜头框零重叠、连续分<CONT_LOW、且候选不比上一帧镜头更靠近身份锚点 ⇒ 冻结。纯位置、零新造常量;冻不冻不再取决于外观分是否过 0.38。**2026-10-05 用户裁定合格、翻默认 true**(串人工作单 C7:目标case=修好;回退=无;方案版本=2)。真机:B08/B07/21_raw0820/R12/X02 + 多主角 B_8-9/B_7-11"
        ),
        Entry(
            "seed_neighbor_complete", "seedNeighborComplete", K.IDENTITY, S.SHIPPING_ON,
            "true", "seed_neighbor_complete", "2026-10-03",
            note = "B08 线:点名帧上主角下半身被前排挡、框被截短时,±0.5s 内找一一对应/没动/无歧义/更完整的同一人那帧作建档帧(SeedNeighborRefine 七条)。是谁只认点名帧那个框。离线全库只命中 B07/B08 31s。**2026-10-05 用户裁定合格、翻默认 true**(串人工作单 C7:目标case=修好;回退=无;方案版本=2)。真机:B08/B07/21_raw0820/R12/X02 + 多主角 B_8-9/B_7-11"
        ),
        Entry(
            "face_mask_subject_guard", "faceMaskSubjectGuard", K.RENDER, S.SHIPPING_ON,
            "true", "face_mask_subject_guard", "2026-09-23",
            note = "方案第3版配套(打码层)。放开冻结之后的跟随期里镜头跟的是代班对象(纲领 §6 允许),主角框跟到了别人身上 ⇒ 主角本人落在「主角柱」之外、被当成旁人打码(V04 9.75/10.00 两帧,基线同帧一张脸都没打 = 红线)。冻结时这份保护是白给的(框钉在锚点上),放开冻结就必须显式补回来。本开关按铁律「宁漏打,主角一帧不许被打」把「主角最后已知位置附近(|Δcx|≤JUMP_TOL)、尺寸与锚点相称(±LOWCONF_H_TOL)」的框里的脸排除出旁人候选。零新造常量。🔴 默认关:真机未验。17 条真机产物实测代价:全轮少打 5 张旁人脸(B08 2、V04 3),V04 那两帧红线在其中"
        ),
        Entry(
            "hold_evidence_only_overlap", "holdEvidenceOnlyOverlap", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_evidence_only_overlap", "2026-09-20",
            note = "PHX0912 窗口二:hold 条件甲把主角走近镜头(size_mismatch 等自身属性类证据)当成要跳到别人而冻住。仅证据类否定且与镜头框仍重叠时不冻,其余 hold 原样。🔴 默认关:真机未验 ✅ 2026-09-20 用户拍板翻默认开(合入 main 同时翻,否则发版包里修复不生效)。依据:影响面 103 一致/4 有差异/12 不作数,上机 13 条逐条带框图判(变好 7/零变化 5/目标 1,0 条变差),打码主角红线 0 违反、旁人漏打率 8.95%→8.41%,用户看片裁定 目标case=修好;回退=无"
        ),
        Entry(
            "hold_size_veto_field_scale", "holdSizeVetoFieldScale", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_size_veto_field_scale", "2026-09-25",
            note = "X01/X02 第 9 秒镜头无故左移把旁人带进画面。给 hold_evidence_only_overlap 补上它自己立论里那句「否定理由只来自候选自身属性」的实现:源片推镜(zoom-in)时全场每个框按同一系数放大 ⇒ size_mismatch(尺子是点名帧固定 subjH)对所有人同时成立 = 场景级伪报,与候选自身无关 ⇒ 立论不成立 ⇒ 不放行豁免,照旧 hold。三条全中才阻断:①理由含 size_mismatch ②候选自己在变大 ③扣掉全场同步缩放倍率后不再「更大」(复用 sizeMismatch 自己的 SIZE_BIG,零新造常量)。10 个已知开火帧全中(X01/X02 阻断;PHX0912×3/P07/V06 不阻断)。🔴 2026-09-25 翻默认开:真机 19 条 0 失败,目标 case 与 V14 逐帧全字段 0 行不同,与 V14 有变化的 11 条全部归因到 main 已发版的改动,用户裁定「目标case=修好;回退=无」"
        ),
        Entry(
            "cont_exempt_outside_anchor", "contExemptOutsideAnchor", K.IDENTITY, S.SHIPPING_ON,
            "true", "cont_exempt_outside_anchor", "未记",
            note = ""
        ),
        Entry(
            "stale_anchor_camera_continuity", "staleAnchorCameraContinuity", K.IDENTITY, S.SHIPPING_ON,
            "true", "stale_anchor_camera_continuity", "2026-10-06",
            note = "XHS179：trusted 过期后，旧身份圆 top1 已与镜头断开，镜头 reach 内却有连续候选时，只把后者中纯几何连续分最高的一个补回现有排序。复用 reach+CONT_LOW，不读外观、不改身份记忆提交权。2026-10-06 用户裁定目标 case 修好、回退无，合入 main 时翻默认开；快速移动局部加密另立项。"
        ),
        Entry(
            "dead_rescue", "deadRescue", K.IDENTITY, S.SHIPPING_OFF,
            "false", "dead_rescue", "2026-08-18",
            note = "判死救回。V12 发版 3ff4d65 翻成 false"
        ),
        Entry(
            "dead_rescue_relaxed", "deadRescueRelaxed", K.IDENTITY, S.SHIPPING_OFF,
            "false", "dead_rescue_relaxed", "2026-08-21",
            note = "判死救回宽松档。随 dead_rescue 一起关"
        ),
        Entry(
            "dead_switch_verify", "deadSwitchVerify", K.IDENTITY, S.SHIPPING_ON,
            "true", "dead_switch_verify", "2026-08-19",
            note = "判死切换目标骨架验人。dead_rescue 关时天然不触发"
        ),
        Entry(
            "depth_shrink_guard", "depthShrinkGuard", K.IDENTITY, S.SHIPPING_ON,
            "true", "depth_shrink_guard", "2026-09-09",
            note = "⑧ 纵深缩放证据(Y04 交叉换位串人线)。框上下边同时往里收 ⇒ 这一帧不盖章,让现役配对提名有机会出手。只判强弱、绝不换人;命中不设 geomFreeze(那是硬拒)。✅ 2026-09-09 用户拍板翻默认开。依据:全库 118 条影响面穷举 107 逐字节相同 / 1 有差异 / 10 不作数,余下 11 条(=1+10)全部真机跑了开关全开与全关两条腿,用户人眼核验 11/11 通过;单测 216/0"
        ),
        Entry(
            "hold_continuity_max", "holdContinuityMax", K.IDENTITY, S.THRESHOLD,
            "0.5f", "hold_continuity_max", "未记",
            note = ""
        ),
        Entry(
            "hold_covers_followonly", "holdCoversFollowOnly", K.IDENTITY, S.SHIPPING_ON,
            "true", "hold_covers_followonly", "2026-07-22",
            note = ""
        ),
        Entry(
            "iou_strong_veto", "iouStrongVeto", K.IDENTITY, S.SHIPPING_ON,
            "true", "iou_strong_veto", "未记",
            note = ""
        ),
        Entry(
            "lowconf_rescue", "lowconfRescue", K.IDENTITY, S.SHIPPING_ON,
            "true", "lowconf_rescue", "未记",
            note = ""
        ),
        Entry(
            "low_sim_veto_needs_live_field", "lowSimVetoNeedsLiveField", K.IDENTITY, S.SHIPPING_ON,
            "true", "low_sim_veto_needs_live_field", "2026-09-06",
            note = "外观通道整体失效(fieldRawMax<0.50)且身份链新鲜时,low_sim_severe 不再硬拒 —— 它此刻对场上每个人都成立、没有判别力,却会冻死 reach 圆心(CHUANv8 根因)。与已发版的 size_mismatch_needs_rival 同形态。只影响强弱、绝不换人。🔴 2026-09-06 用户拍板翻默认 true 带进 V14(依据:影响面 107 一致/2 画面零变化/9 已上真机 A/B,115 帧更贴 iOS、3 帧更远);⏳ 发版前仍欠全库真机 115/118 + 多主角 51 组,用户定合到发版那轮一起跑"
        ),
        Entry(
            "merge_guard", "mergeGuard", K.IDENTITY, S.SHIPPING_ON,
            "true", "merge_guard", "2026-09-08",
            note = "追 iOS ② 合框守卫。V13 关掉,本身没问题,只是没随 V13 发 (源码行尾注:🔴 V13(2026-09-04)发版关掉:本版是「不带认人改动」的包,认人一律回 V12 行为。重开=补跑全库 115 条)"
        ),
        Entry(
            "rejoin_counter_evidence_beats_plausible", "rejoinCounterEvidenceBeatsPlausible", K.IDENTITY, S.SHIPPING_ON,
            "true", "rejoin_counter_evidence_beats_plausible", "2026-09-09",
            note = "普通比较门的 primary_still_plausible 一票否决,在 primary 自身带「非主角本体」反证(priLikeActiveRoster||priOcc||priNon||priGeom)时不再生效。🔴 这是层级倒置的修正,不是新判据:同一个文件里门槛最高的 dominantContinuity 加严档,准许覆盖的条件之一就是这同一个 primaryHasCounterEvidence(规格 §9.5a override 第4条),而门槛较低的普通档根本不看它、只看一条纯外观分 ⇒ 带着几何异常的 primary 在普通档里反而更换不掉。C04 实证:20.50~24.75 共 11 帧,真主角就在窗口 A 的丢失锚点原位(dx=0.003)、supportFloor=T、adv 0.37~0.87、support 2~3,每一帧都被 reason=primary_still_plausible 拒掉,而当时跟着的那个框每一帧都 geomRisk=T ——「它长得像主角」在撞衫时对场上每个人都成立,没有判别力。否决解除后其余门一条没动(外观地板/adv显著/≥1强支持/过期需2独立票/reliable_strong_opposition/多帧确认),切人仍只由 LocalRejoinEvaluator 发起。默认关起步,C04 线"
        ),
        Entry(
            "neighbor_dedup", "neighborDedup", K.IDENTITY, S.NEVER_ON,
            "false", "neighbor_dedup", "2026-09-02",
            note = "🔴 用户 2026-09-02 裁定**不随本线上线**:V04 上有实测负向收益,且对修 P07 零贡献。要开必须单独立项+单独跑全库。**与版本无关,任何版本都是关**"
        ),
        Entry(
            "neighbor_topology", "neighborTopology", K.IDENTITY, S.SHIPPING_OFF,
            "false", "neighbor_topology", "未记",
            note = "邻居拓扑不符。**判定无条件计算并打日志,开关只管要不要影响决策** —— 可以先关着量触发率"
        ),
        Entry(
            "nominate_dedup", "nominateDedup", K.IDENTITY, S.SHIPPING_ON,
            "true", "nominate_dedup", "2026-09-02",
            note = "P07 配对去重。与 split_reclaim 成对翻,单翻一个修不好 P07 (源码行尾注:🔴 V13(2026-09-04)发版关掉:本版是「不带认人改动」的包,认人一律回 V12 行为。重开=补跑全库 115 条)"
        ),
        Entry(
            "nominate_absolute_appearance_floor", "nominateAbsoluteAppearanceFloor", K.IDENTITY, S.SHIPPING_ON,
            "true", "nominate_absolute_appearance_floor", "2026-09-09",
            note = "⑨ 配对提名常规通道的外观护栏由相对门(recRaw>priRaw)换成与 mergeWindow 分支同一把绝对门(recRaw≥SUPPORT_SIM_FLOOR)。两处口径统一,不新造数字。Y04 交叉换位串人线。✅ 2026-09-09 用户拍板翻默认开。依据:全库 118 条影响面穷举 107 逐字节相同 / 1 有差异 / 10 不作数,余下 11 条(=1+10)全部真机跑了开关全开与全关两条腿,用户人眼核验 11/11 通过;单测 216/0"
        ),
        Entry(
            "nondancer_gap_track", "nondancerGapTrack", K.IDENTITY, S.PENDING_V14,
            "false", "nondancer_gap_track", "未记",
            note = "追 iOS ⑥ 非舞者 R5.1 断续连轨。同上 (源码行尾注:🔴 V13(2026-09-04)发版关掉:本版是「不带认人改动」的包,认人一律回 V12 行为。重开=补跑全库 115 条)"
        ),
        Entry(
            "pending_rejoin_no_far_jump", "pendingRejoinNoFarJump", K.IDENTITY, S.SHIPPING_ON,
            "true", "pending_rejoin_no_far_jump", "2026-07-28",
            note = ""
        ),
        Entry(
            "r1_multiframe_commit", "r1MultiframeCommit", K.IDENTITY, S.SHIPPING_ON,
            "true", "r1_multiframe", "未记",
            note = ""
        ),
        Entry(
            "r1_window_b_no_focus", "r1WindowBNoFocus", K.IDENTITY, S.SHIPPING_ON,
            "true", "r1_winB_nofocus", "未记",
            note = ""
        ),
        Entry(
            "r2b_identity_search", "r2bIdentitySearch", K.IDENTITY, S.SHIPPING_ON,
            "true", "r2b_identity_search", "未记",
            note = ""
        ),
        Entry(
            "recovery_door_always_open", "recoveryDoorAlwaysOpen", K.IDENTITY, S.SHIPPING_ON,
            "true", "recovery_door_always_open", "未记",
            note = ""
        ),
        Entry(
            "reid_jump_guard", "reidJumpGuard", K.IDENTITY, S.SHIPPING_ON,
            "true", "reid_jump_guard", "未记",
            note = ""
        ),
        Entry(
            "reid_retake", "reidRetake", K.IDENTITY, S.SHIPPING_ON,
            "true", "reid_retake", "未记",
            note = ""
        ),
        Entry(
            "reid_scope_gate", "reidScopeGate", K.IDENTITY, S.SHIPPING_ON,
            "true", "reid_scope_gate", "2026-08-05",
            note = ""
        ),
        Entry(
            "reid_two_vote", "reidTwoVote", K.IDENTITY, S.SHIPPING_ON,
            "true", "reid_two_vote", "未记",
            note = ""
        ),
        Entry(
            "rejoin_stale_needs_two_supports", "rejoinStaleNeedsTwoSupports", K.IDENTITY, S.SHIPPING_ON,
            "true", "rejoin_stale_needs_two_supports", "2026-07-31",
            note = ""
        ),
        Entry(
            "rejoin_support_independent_channels", "rejoinSupportIndependentChannels", K.IDENTITY, S.SHIPPING_ON,
            "true", "rejoin_support_independent_channels", "2026-09-07",
            note = "缺口六主规则 C 原文写的是「≥2 维【独立】强支持」,代码只实现了「≥2 个维度过线」。dProf/dPart/dRoster 读同一张外观直方图,撞衫时同时错 ⇒ 退化成一个通道说了算。开 = 数 staleSupportOk 的票时外观系三维合计只算 1 票(只作用于锚点过期那一支,新鲜锚点一字不动)。CHUAN0903 t=16.75 根因;iOS 称同形态为「外观孤证型」。🔴 2026-09-08 用户拍板翻默认 true(依据:影响面 116 一致、成品与金标准零影响、真机开腿 CHUAN0903 与 iOS 最大 Δ 0.139→0.027、关腿 2/2 逐行一致);⏳ 发版前仍欠全库真机 115/118 + 多主角 51 组"
        ),
        Entry(
            "reuse_scene_profile", "reuseSceneProfile", K.IDENTITY, S.SHIPPING_ON,
            "true", "reuse_scene_profile", "未记",
            note = ""
        ),
        Entry(
            "safe_follow_real_candidate", "safeFollowRealCandidate", K.IDENTITY, S.SHIPPING_ON,
            "true", "safe_follow_real_candidate", "未记",
            note = ""
        ),
        Entry(
            "size_mismatch_needs_rival", "sizeMismatchNeedsRival", K.IDENTITY, S.SHIPPING_ON,
            "true", "size_mismatch_needs_rival", "未记",
            note = ""
        ),
        Entry(
            "nominate_resolve_part_evidence", "nominateResolvePartEvidence", K.IDENTITY, S.SHIPPING_ON,
            "true", "nominate_resolve_part_evidence", "2026-09-09",
            note = "⑩ 本地二选一裁决补齐规格 Step 4 明写、代码却漏掉的两项窄证据(判别部位/邻居)。补规格缺口,不新造阈值;NaN 不按 0 计。Y04 交叉换位串人线。✅ 2026-09-09 用户拍板翻默认开。依据:全库 118 条影响面穷举 107 逐字节相同 / 1 有差异 / 10 不作数,余下 11 条(=1+10)全部真机跑了开关全开与全关两条腿,用户人眼核验 11/11 通过;单测 216/0"
        ),
        Entry(
            "split_reclaim", "splitReclaim", K.IDENTITY, S.SHIPPING_ON,
            "true", "split_reclaim", "2026-09-01",
            note = "P07 分框认回。0902 已通过用户逐条看片验收,**与 nominate_dedup 成对翻** (源码行尾注:🔴 V13(2026-09-04)发版关掉:本版是「不带认人改动」的包,认人一律回 V12 行为。重开=补跑全库 115 条)"
        ),
        Entry(
            "vlm_only_downgrade", "vlmOnlyDowngrade", K.IDENTITY, S.NO_INPUT,
            "true", "vlm_only_downgrade", "2026-07-22",
            note = "VLM 已于 2026-07-22 下线,此开关目前**没有任何输入**(不会有 VLM_ONLY 的框)"
        ),
        Entry(
            "duo_adjacent_v2", "duoAdjacentV2", K.RENDER, S.SHIPPING_ON,
            "true", "duo_adjacent_v2", "未记",
            note = "(源码行尾注:2026-08-29 用户拍板翻默认(同上))"
        ),
        Entry(
            "enc_fit_keep_aspect", "encFitKeepAspect", K.RENDER, S.SHIPPING_ON,
            "true", "", "未记",
            note = ""
        ),
        Entry(
            "face_mask", "faceMask", K.RENDER, S.SHIPPING_ON,
            "true", "face_mask", "2026-07-31",
            note = ""
        ),
        Entry(
            "face_mask_portrait_shape", "faceMaskPortraitShape", K.RENDER, S.SHIPPING_ON,
            "true", "face_mask_portrait_shape", "2026-08-31",
            note = ""
        ),
        Entry(
            "face_mask_th", "faceMaskTh", K.RENDER, S.THRESHOLD,
            "0.70f", "face_mask_th", "未记",
            note = ""
        ),
        Entry(
            "inject_enc_max_long", "injectEncMaxLong", K.RENDER, S.THRESHOLD,
            "0", "", "未记",
            note = ""
        ),
        Entry(
            "inject_enc_max_short", "injectEncMaxShort", K.RENDER, S.THRESHOLD,
            "0", "", "未记",
            note = ""
        ),
        Entry(
            "land_band_style", "landBandStyle", K.RENDER, S.SHIPPING_OFF,
            "false", "land_band_style", "2026-07-26",
            note = "⭐ 2026-09-06 起**用户可在成片页覆盖**(高级自定义线,StyleTool.SPOT)。这里的默认值仍是「没动过设置」时的值,seed.json 也只在用户没动过该项时生效"
        ),
        Entry(
            "land_blur_level", "landBlurLevel", K.RENDER, S.THRESHOLD,
            "1.0f", "land_blur_level", "2026-07-26",
            note = "⭐ 2026-09-06 起**用户可在成片页覆盖**(高级自定义线,StyleTool.BG_BLUR)。这里的默认值仍是「没动过设置」时的值,seed.json 也只在用户没动过该项时生效"
        ),
        Entry(
            "land_bright_fg", "landBrightFg", K.RENDER, S.THRESHOLD,
            "1.08f", "land_bright_fg", "2026-07-28",
            note = "⭐ 2026-09-06 起**用户可在成片页覆盖**(高级自定义线,StyleTool.FG_BRIGHT)。2026-09-06 用户看片后由三档改两档:弱=1.08(默认,即此处的值)/强=待定。这里的默认值仍是「没动过设置」时的值,seed.json 也只在用户没动过该项时生效"
        ),
        Entry(
            "land_dim_bg", "landDimBg", K.RENDER, S.THRESHOLD,
            "1.00f", "land_dim_bg", "2026-07-26",
            note = ""
        ),
        Entry(
            "multi_subject", "multiSubject", K.RENDER, S.SHIPPING_ON,
            "true", "", "2026-08-09",
            note = ""
        ),
        Entry(
            "portrait_adaptive_res", "portraitAdaptiveRes", K.RENDER, S.SHIPPING_ON,
            "true", "portrait_adaptive_res", "未记",
            note = "(源码行尾注:2026-08-29 用户拍板翻默认(同上))"
        ),
        Entry(
            "trim_pcm_swap16", "trimPcmSwap16", K.RENDER, S.SHIPPING_OFF,
            "false", "", "2026-08-21",
            note = ""
        ),
        Entry(
            "vert_center_first", "vertCenterFirst", K.RENDER, S.SHIPPING_ON,
            "true", "vert_center_first", "2026-09-03",
            note = ""
        ),
        Entry(
            "vert_action_paced_zoom", "vertActionPacedZoom", K.RENDER, S.SHIPPING_ON,
            "true", "vert_action_paced_zoom", "2026-10-07",
            note = "古典舞运镜奇怪线：单人竖屏只识别持续大动作，起镜和动作同速到峰，之后以 0.05 裁窗高/秒匀速慢回。A667 最终真机三段 33/32/22 帧、展开平台 0、回程反向 0；8 条快动作、BTFv8 零事件回退、M04 重复峰、V04 长保持及 119 条离线影响面通过后默认开。119 条仅 14 条含有效事件，105 条逐值回旧行为"
        ),
        Entry(
            "vert_solo_rx", "vertSoloRxFactor", K.RENDER, S.THRESHOLD,
            "0.7f", "vert_solo_rx", "2026-09-06",
            note = "竖屏背景虚化/挡脸的清晰椭圆系数(高级自定义线)。用户 2026-09-06 定由 0.8 收到 0.7;依据是全库 7236 张进了成片的旁人脸的离线分布。做成开关是为了同包单变量 A/B 与看片重调不重编包。⚠️ 不是 DUO_RX_FACTOR —— 那个被横屏双主角与竖屏合并带共用,动它会改默认成片"
        ),
        Entry(
            "vert_fill_outside", "vertFillOutside", K.RENDER, S.SHIPPING_ON,
            "true", "vert_fill_outside", "2026-09-06",
            note = "裁窗超出源画面时虚化填充(高级自定义线)。🔴 只在用户主动把人物调小(sizeK>1)时才有机会生效,默认档一个数不动;关掉 = 逐位回到夹死行为"
        ),
        Entry(
            "vert_plan_lerp", "vertPlanLerp", K.RENDER, S.SHIPPING_ON,
            "true", "", "2026-08-04",
            note = ""
        ),
        Entry(
            "align_pick_frame", "alignPickFrame", K.UPSTREAM, S.SHIPPING_ON,
            "true", "align_pick_frame", "2026-09-20",
            note = "建档帧对齐到点名时刻:认人抽帧时间表显式加入点名那一刻,让建档就用点名帧本身(慢机上点名时刻多不在抽帧节拍上,不加就错开→建档按就近吸到旁人)。治的是「点名页能点到的人,建档那一帧检测分擦到 0.50 就被静默吸到旁人」。**点名页取图一律不动**(2026-09-22:原方案①同时改点名页取图,实测让挑哪一秒变了+点名页普遍变慢,已撤;只留②这一半)。**不改挑哪一秒**。**2026-09-22 翻默认 true**:目标 case 红米真机建档吸附 0.0008(<0.01),点名页挑帧/耗时=基线(FramePicker 逐字节还原成 main)。⚠️翻默认须全库回归——搭发版车跑(见 README 发版必跑项)"
        ),
        Entry(
            "beats_full_length", "beatsFullLength", K.UPSTREAM, S.SHIPPING_ON,
            "true", "", "未记",
            note = ""
        ),
        Entry(
            "beats_decoder_format", "beatsDecoderFormat", K.RENDER, S.SHIPPING_ON,
            "true", "beats_decoder_format", "2026-09-26",
            note = "节拍分析(AudioBeats.decodePcmMono)的采样率/声道以解码器输出格式为准。HE-AAC 容器声明的是基层(22050/单声道),解码器实际输出 44100/立体声,按声明读 ⇒ 竖屏卡拍运镜的拍点时间轴拉长 2~4 倍。与 AudioFader 2026-09-09 的修法同口径。只影响 HE-AAC 音轨(全库 CHUAN0903/IMG_0058 两条)。✅ 2026-09-26 用户拍板翻默认开并合入。依据:vivo 开腿 6 条(CHUAN0903 sr 22050→44100、BPM 99.4→77.1;4 条普通素材节拍行/竖屏 vplan 逐字节不变、认人打码一致)+ 关腿 2 条(=0925 基线逐字节);卡拍推近落在鼓点 ±70ms:CHUAN0903 5/22→21/21、IMG_0058 1/5→8/8。fix-beats-decoder-format 线"
        ),
        Entry(
            "crop_half_extra", "cropHalfExtra", K.UPSTREAM, S.THRESHOLD,
            "0f", "crop_half_extra", "未记",
            note = ""
        ),
        Entry(
            "crop_on_broken_continuity", "cropOnBrokenContinuity", K.UPSTREAM, S.SHIPPING_ON,
            "true", "crop_on_broken_cont", "2026-07-27",
            note = ""
        ),
        Entry(
            "crop_redetect", "cropRedetect", K.UPSTREAM, S.SHIPPING_ON,
            "true", "crop_redetect", "未记",
            note = ""
        ),
        Entry(
            "drop_tonemap_rung", "dropTonemapRung", K.UPSTREAM, S.SHIPPING_ON,
            "true", "drop_tonemap_rung", "未记",
            note = ""
        ),
        Entry(
            "hevc_blanket_tonemap", "hevcBlanketTonemap", K.UPSTREAM, S.SHIPPING_OFF,
            "false", "hevc_blanket_tonemap", "2026-08-03",
            note = ""
        ),
        Entry(
            "ladder_allow_software", "ladderAllowSoftware", K.UPSTREAM, S.SHIPPING_ON,
            "true", "ladder_allow_software", "未记",
            note = ""
        ),
        Entry(
            "reid_device_gate", "reidDeviceGate", K.UPSTREAM, S.SHIPPING_ON,
            "true", "reid_device_gate", "2026-08-06",
            note = ""
        ),
        Entry(
            "respect_video_rotation", "respectVideoRotation", K.UPSTREAM, S.SHIPPING_ON,
            "true", "", "未记",
            note = ""
        ),
        Entry(
            "skel_guided_sampling", "skelGuidedSampling", K.UPSTREAM, S.SHIPPING_ON,
            "true", "skel_guided_sampling", "2026-08-01",
            note = ""
        ),
        Entry(
            "smart_pick_frame", "smartPickFrame", K.UPSTREAM, S.SHIPPING_ON,
            "true", "smart_pick_frame", "2026-07-29",
            note = ""
        ),
        Entry(
            "tonemap_needs_wide_gamut", "tonemapNeedsWideGamut", K.UPSTREAM, S.SHIPPING_ON,
            "true", "tonemap_needs_wide_gamut", "2026-08-01",
            note = ""
        ),
        Entry(
            "track_frames_tonemap", "trackFramesTonemap", K.UPSTREAM, S.SHIPPING_ON,
            "true", "track_frames_tonemap", "2026-09-06",
            note = "抽帧侧 HLG→BT.709 兜底 = 发灰那条线 §6 欠了一年的「改动 B」。补的洞:点名页(MMR,画面已转)与逐帧认人(MediaCodec,厂商可无视转换请求)看的不是同一张图 ⇒ 点名帧上擦线的主角在认人那遍掉到阈值下 ⇒ 建档吸附吸到旁人 ⇒ 固定身份档案从第一帧起就错、全片不可逆。⭐ 2026-09-06 用户拍板翻默认开(依据:那位用户华为实测 吸附距离 0.0849→0.0010、强确认 56%→80%);全库回归搭发版的车跑。✅ reid_device_gate 的假阳性已在同一批改掉(commit f36aeda,门改判「画面转没转」)。⚠️ 尚未随版发出,发版时须跑全库 115 条 + 多主角 51 组"
        ),
        Entry(
            "vert_zoom_exit_smooth", "vertZoomExitSmooth", K.RENDER, S.SHIPPING_ON,
            "true", "vert_zoom_exit_smooth", "2026-09-24",
            note = "竖屏「解冻换跟随对象」的平滑出口。主角被遮挡⇒认人层冻结、裁窗尺寸锁在主角身上;hold_cam_own_track_exempt 放开冻结那一刻尺寸参照**一步**切到代班跟随的那个人(V04 框高 0.361→0.575,差 1.6 倍)⇒ 0.5 秒内画面拉开 52%,而同刻音乐没卡点、主角没动作。用户 2026-09-24 看片:「7 秒到 8 秒这个运镜好硬……主角都被遮挡了,还莫名其妙这么快速运一个镜」。开=把这次切换摊成 1.6 秒 smoothstep 缓变;**冻结期一帧不改**(用户:「认不出人,我允许你先保持这个大小」),过渡结束完全放手,音乐卡点与主角动作驱动的运镜分毫不变。🔴 这是**回归**不是固有缺陷:V14 已发版版本同一段裁窗恒定、纹丝不动,P07 线引入。离线试算 V04 51.4%→24.78%(=V14基线24.8%);17 条里仅 P07/V04/R06 三条有豁免段,其余 13 条逐帧不变;119 条 V14 基线里该豁免出现 0 次⇒逐帧零变(⚠️ 因此那套集**测不了本开关**,真正验证只能靠真机)。✅ 2026-09-24 真机验完、用户看片裁定「效果还行」⇒ 已翻默认开"
        ),
    )

    /**
     * A plain class, not a data class, so equals and hashCode compare object identity. Two entries
     * with identical fields are unequal and both survive in a Set, and toString prints no field
     * values. All fields are vals set at construction with no checks, so blank or duplicate keys,
     * or a status that disagrees with default, are accepted as given. ENTRIES passes note by name
     * and the other seven by position. Six parameters are String, so reordering them here would
     * silently swap values between fields with no compile error.
     */
    class Entry(
        val key: String,
        val kotlinName: String,
        val kind: K,
        val status: S,
        val default: String,    // 逐字符串登记
        val flagsKey: String,   // FLAGS 行的键名;空 = 这条不进 FLAGS 行
        val introduced: String, // 引入日期;「未记」= 没有记录
        val note: String
    )
}
