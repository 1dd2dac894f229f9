/*
 * Records one tracker run as a replayable binary file, reads it back, and snapshots and restores
 * the feature-flag switches the run depended on. write emits a fixed sequence: an 8-byte magic, a
 * length-prefixed UTF-8 key=value header (run ids, seed box, flag.* and fp.* entries), per-frame
 * timestamps, per-frame detections with optional low-score audits, and then two optional keyed
 * tables. read consumes the same sequence field for field, so any change on one side must be
 * mirrored on the other. currentFlags and setFlag both read and write the global FeatureFlags
 * state, and flagTableSelfTestFailure checks that the two agree with REPLAY_FLAGS before restoring
 * every switch.
 */
package com.jaldanor.app

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

/**
 * 跟踪器输入的录像编解码:检测结果 + 逐帧时间戳 + 推理时静态守门表 + 开关快照。
 *
 * 格式:binary 头 magic "SDTRKIN1" + 头部 utf8 文本(逐行 key=value,含 flag.* / fp.* 键),
 * 之后是逐帧二进制数据。
 * [flagTableSelfTestFailure] 校验 REPLAY_FLAGS 与 currentFlags 键序列一致、逐项设值读回一致并还原,
 * 对不上时返回描述。
 */
object TrackerInputCodec {

    /**
     * read compares exactly eight ASCII bytes against this, so the constant must stay eight
     * characters long; a recording whose first eight bytes differ is rejected.
     */
    const val MAGIC = "SDTRKIN1"

    /**
     * Booleans are stored as single letters; setFlag accepts "T" or "true" back, and the self-test
     * relies on these two exact strings to pick the opposite value.
     */
    private fun flagText(v: Boolean): String = if (v) "T" else "F"

    // ==================== flags ====================

    /** 与 setFlag/currentFlags 的键集一致 ——由 [flagTableSelfTestFailure] 校验,别手改单边。 */
    val REPLAY_FLAGS = listOf(
        "assignment_nomination", "camera_adjacent_exempt", "lost_anchor_before_rejoin",
        "hold_evidence_only_overlap", "hold_size_veto_field_scale", "hold_cam_own_track_exempt",
        "hold_cam_own_track_handback", "hold_cam_own_track_vacant", "hold_follow_only_break_away",
        "seed_neighbor_complete", "cont_exempt_outside_anchor", "stale_anchor_camera_continuity",
        "dead_rescue", "dead_rescue_relaxed", "dead_switch_verify", "depth_shrink_guard",
        "hold_continuity_max", "hold_covers_followonly", "iou_strong_veto", "lowconf_rescue",
        "low_sim_veto_needs_live_field", "merge_guard", "neighbor_dedup", "neighbor_topology",
        "nominate_dedup", "nominate_absolute_appearance_floor", "nondancer_gap_track",
        "pending_rejoin_no_far_jump", "r1_multiframe_commit", "r1_window_b_no_focus",
        "r2b_identity_search", "rejoin_counter_evidence_beats_plausible", "recovery_door_always_open",
        "reid_jump_guard", "reid_retake", "reid_scope_gate", "reid_two_vote",
        "rejoin_stale_needs_two_supports", "rejoin_support_independent_channels", "reuse_scene_profile",
        "safe_follow_real_candidate", "size_mismatch_needs_rival", "split_reclaim",
        "nominate_resolve_part_evidence", "vlm_only_downgrade"
    )

    /** 当前开关快照(键与 REPLAY_FLAGS 一致)。 */
    fun currentFlags(): Map<String, String> = linkedMapOf(
        "assignment_nomination" to flagText(FeatureFlags.assignmentNomination),
        "camera_adjacent_exempt" to flagText(FeatureFlags.cameraAdjacentExempt),
        "lost_anchor_before_rejoin" to flagText(FeatureFlags.lostAnchorBeforeRejoin),
        "hold_evidence_only_overlap" to flagText(FeatureFlags.holdEvidenceOnlyOverlap),
        "hold_size_veto_field_scale" to flagText(FeatureFlags.holdSizeVetoFieldScale),
        "hold_cam_own_track_exempt" to flagText(FeatureFlags.holdCamOwnTrackExempt),
        "hold_cam_own_track_handback" to flagText(FeatureFlags.holdCamOwnTrackHandback),
        "hold_cam_own_track_vacant" to flagText(FeatureFlags.holdCamOwnTrackVacant),
        "hold_follow_only_break_away" to flagText(FeatureFlags.holdFollowOnlyBreakAway),
        "seed_neighbor_complete" to flagText(FeatureFlags.seedNeighborComplete),
        "cont_exempt_outside_anchor" to flagText(FeatureFlags.contExemptOutsideAnchor),
        "stale_anchor_camera_continuity" to flagText(FeatureFlags.staleAnchorCameraContinuity),
        "dead_rescue" to flagText(FeatureFlags.deadRescue),
        "dead_rescue_relaxed" to flagText(FeatureFlags.deadRescueRelaxed),
        "dead_switch_verify" to flagText(FeatureFlags.deadSwitchVerify),
        "depth_shrink_guard" to flagText(FeatureFlags.depthShrinkGuard),
        "hold_continuity_max" to String.format(Locale.US, "%.6f", FeatureFlags.holdContinuityMax),
        "hold_covers_followonly" to flagText(FeatureFlags.holdCoversFollowOnly),
        "iou_strong_veto" to flagText(FeatureFlags.iouStrongVeto),
        "lowconf_rescue" to flagText(FeatureFlags.lowconfRescue),
        "low_sim_veto_needs_live_field" to flagText(FeatureFlags.lowSimVetoNeedsLiveField),
        "merge_guard" to flagText(FeatureFlags.mergeGuard),
        "neighbor_dedup" to flagText(FeatureFlags.neighborDedup),
        "neighbor_topology" to flagText(FeatureFlags.neighborTopology),
        "nominate_dedup" to flagText(FeatureFlags.nominateDedup),
        "nominate_absolute_appearance_floor" to flagText(FeatureFlags.nominateAbsoluteAppearanceFloor),
        "nondancer_gap_track" to flagText(FeatureFlags.nondancerGapTrack),
        "pending_rejoin_no_far_jump" to flagText(FeatureFlags.pendingRejoinNoFarJump),
        "r1_multiframe_commit" to flagText(FeatureFlags.r1MultiframeCommit),
        "r1_window_b_no_focus" to flagText(FeatureFlags.r1WindowBNoFocus),
        "r2b_identity_search" to flagText(FeatureFlags.r2bIdentitySearch),
        "rejoin_counter_evidence_beats_plausible" to flagText(FeatureFlags.rejoinCounterEvidenceBeatsPlausible),
        "recovery_door_always_open" to flagText(FeatureFlags.recoveryDoorAlwaysOpen),
        "reid_jump_guard" to flagText(FeatureFlags.reidJumpGuard),
        "reid_retake" to flagText(FeatureFlags.reidRetake),
        "reid_scope_gate" to flagText(FeatureFlags.reidScopeGate),
        "reid_two_vote" to flagText(FeatureFlags.reidTwoVote),
        "rejoin_stale_needs_two_supports" to flagText(FeatureFlags.rejoinStaleNeedsTwoSupports),
        "rejoin_support_independent_channels" to flagText(FeatureFlags.rejoinSupportIndependentChannels),
        "reuse_scene_profile" to flagText(FeatureFlags.reuseSceneProfile),
        "safe_follow_real_candidate" to flagText(FeatureFlags.safeFollowRealCandidate),
        "size_mismatch_needs_rival" to flagText(FeatureFlags.sizeMismatchNeedsRival),
        "split_reclaim" to flagText(FeatureFlags.splitReclaim),
        "nominate_resolve_part_evidence" to flagText(FeatureFlags.nominateResolvePartEvidence),
        "vlm_only_downgrade" to flagText(FeatureFlags.vlmOnlyDowngrade)
    )

    /** 给录像重放:恢复指定值。hold_continuity_max 按浮点解析;其余 "T"/"true" 为 true,其他值为 false。
     *  未知开关抛 IllegalArgumentException。 */
    fun setFlag(name: String, value: String) {
        // Any text other than exactly "T" or "true" becomes false, so "F", "false", "True" and ""
        // all switch a flag off; the value is also computed for the float key, where it goes
        // unused.
        val b = value == "T" || value == "true"
        // hold_continuity_max is the only non-boolean case, and value.toFloat() throws
        // NumberFormatException on non-numeric text, leaving that flag unchanged. Every name must
        // appear here, in currentFlags and in REPLAY_FLAGS.
        when (name) {
            "assignment_nomination" -> FeatureFlags.assignmentNomination = b
            "camera_adjacent_exempt" -> FeatureFlags.cameraAdjacentExempt = b
            "lost_anchor_before_rejoin" -> FeatureFlags.lostAnchorBeforeRejoin = b
            "hold_evidence_only_overlap" -> FeatureFlags.holdEvidenceOnlyOverlap = b
            "hold_size_veto_field_scale" -> FeatureFlags.holdSizeVetoFieldScale = b
            "hold_cam_own_track_exempt" -> FeatureFlags.holdCamOwnTrackExempt = b
            "hold_cam_own_track_handback" -> FeatureFlags.holdCamOwnTrackHandback = b
            "hold_cam_own_track_vacant" -> FeatureFlags.holdCamOwnTrackVacant = b
            "hold_follow_only_break_away" -> FeatureFlags.holdFollowOnlyBreakAway = b
            "seed_neighbor_complete" -> FeatureFlags.seedNeighborComplete = b
            "cont_exempt_outside_anchor" -> FeatureFlags.contExemptOutsideAnchor = b
            "stale_anchor_camera_continuity" -> FeatureFlags.staleAnchorCameraContinuity = b
            "dead_rescue" -> FeatureFlags.deadRescue = b
            "dead_rescue_relaxed" -> FeatureFlags.deadRescueRelaxed = b
            "dead_switch_verify" -> FeatureFlags.deadSwitchVerify = b
            "depth_shrink_guard" -> FeatureFlags.depthShrinkGuard = b
            "hold_continuity_max" -> FeatureFlags.holdContinuityMax = value.toFloat()
            "hold_covers_followonly" -> FeatureFlags.holdCoversFollowOnly = b
            "iou_strong_veto" -> FeatureFlags.iouStrongVeto = b
            "lowconf_rescue" -> FeatureFlags.lowconfRescue = b
            "low_sim_veto_needs_live_field" -> FeatureFlags.lowSimVetoNeedsLiveField = b
            "merge_guard" -> FeatureFlags.mergeGuard = b
            "neighbor_dedup" -> FeatureFlags.neighborDedup = b
            "neighbor_topology" -> FeatureFlags.neighborTopology = b
            "nominate_dedup" -> FeatureFlags.nominateDedup = b
            "nominate_absolute_appearance_floor" -> FeatureFlags.nominateAbsoluteAppearanceFloor = b
            "nondancer_gap_track" -> FeatureFlags.nondancerGapTrack = b
            "pending_rejoin_no_far_jump" -> FeatureFlags.pendingRejoinNoFarJump = b
            "r1_multiframe_commit" -> FeatureFlags.r1MultiframeCommit = b
            "r1_window_b_no_focus" -> FeatureFlags.r1WindowBNoFocus = b
            "r2b_identity_search" -> FeatureFlags.r2bIdentitySearch = b
            "rejoin_counter_evidence_beats_plausible" -> FeatureFlags.rejoinCounterEvidenceBeatsPlausible = b
            "recovery_door_always_open" -> FeatureFlags.recoveryDoorAlwaysOpen = b
            "reid_jump_guard" -> FeatureFlags.reidJumpGuard = b
            "reid_retake" -> FeatureFlags.reidRetake = b
            "reid_scope_gate" -> FeatureFlags.reidScopeGate = b
            "reid_two_vote" -> FeatureFlags.reidTwoVote = b
            "rejoin_stale_needs_two_supports" -> FeatureFlags.rejoinStaleNeedsTwoSupports = b
            "rejoin_support_independent_channels" -> FeatureFlags.rejoinSupportIndependentChannels = b
            "reuse_scene_profile" -> FeatureFlags.reuseSceneProfile = b
            "safe_follow_real_candidate" -> FeatureFlags.safeFollowRealCandidate = b
            "size_mismatch_needs_rival" -> FeatureFlags.sizeMismatchNeedsRival = b
            "split_reclaim" -> FeatureFlags.splitReclaim = b
            "nominate_resolve_part_evidence" -> FeatureFlags.nominateResolvePartEvidence = b
            "vlm_only_downgrade" -> FeatureFlags.vlmOnlyDowngrade = b
            else -> throw IllegalArgumentException(
                "未知开关 '$name' —— 它不在 REPLAY_FLAGS 里。若是 ContinuousSubjectTrackerV2 新读的开关,必须同时加进 REPLAY_FLAGS / currentFlags / setFlag 三处")
        }
    }

    /**
     * 开关表自检。返回 null=过;否则=具体哪一处对不上。检三件事:① currentFlags 键序列 == REPLAY_FLAGS;
     * ② 逐项设值(T↔F,浮点项设 0.123457)后读回一致;③ 结束后所有开关还原。
     */
    fun flagTableSelfTestFailure(): String? {
        // This snapshot is both the source of the values to flip and what the finally block
        // restores.
        val snap = currentFlags()
        val keys = snap.keys.toList()
        // The list comparison checks order as well as membership, so a complete key set in a
        // different order fails here with empty extra and missing sets.
        if (keys != REPLAY_FLAGS) {
            val extra = keys.toSet() - REPLAY_FLAGS.toSet()
            val missing = REPLAY_FLAGS.toSet() - keys.toSet()
            return "currentFlags 的键与 REPLAY_FLAGS 不一致: 多=$extra 少=$missing"
        }
        // Returning early from inside the loop still runs finally, so a failed check never leaves
        // flags flipped.
        try {
            for (name in REPLAY_FLAGS) {
                val t = snap[name]!!
                // "T" becomes "F" and vice versa; anything else can only be the formatted float,
                // which gets 0.123457 because "%.6f" formats that float back to the same
                // six-decimal text, making the string comparison exact.
                val set = when (t) { "T" -> "F"; "F" -> "T"; else -> "0.123457" }
                setFlag(name, set)
                // Reads back through currentFlags rather than FeatureFlags, so a key wired to the
                // wrong property in either setFlag or currentFlags shows up as a mismatch.
                val back = currentFlags()[name]
                if (back != set) return "开关 '$name' 设 $set 读回 $back —— setFlag 与 currentFlags 对不上"
            }
        } finally {
            // Restores by replaying the snapshot's own text; for example, a float snapshot of
            // "0.500000" parses back to 0.5.
            for ((name, v) in snap) setFlag(name, v)
        }
        // Catches flags whose restore does not round-trip, and reports only the keys that differ.
        val after = currentFlags()
        if (after != snap) return "自检没把开关还原: ${snap.filterKeys { after[it] != snap[it] }.keys}"
        return null
    }

    // ==================== write ====================

    fun write(out: OutputStream, r: RunInput) {
        // 1 shl 16 gives a 65,536-byte buffer; the caller keeps ownership of out, because this
        // method flushes it but never closes it.
        val d = DataOutputStream(BufferedOutputStream(out, 1 shl 16))
        d.write(MAGIC.toByteArray(Charsets.US_ASCII))

        // The header is line-based and read splits each line at its first '=', so keys must
        // contain neither '=' nor newlines and values must not contain newlines; values may
        // contain '='.
        val txt = buildString {
            append("seq=").append(r.seq).append('\n')
            append("runIndex=").append(r.runIndex).append('\n')
            append("reuseFromRun=").append(r.reuseFromRun).append('\n')
            append("pickTimeMs=").append(r.pickTimeMs).append('\n')
            // fmtBox joins the five floats with commas using Float.toString, and parseBox reads
            // them back with toFloat.
            append("seed=").append(fmtBox(r.seed)).append('\n')
            // nFrames and nDets are informational in the header; read takes the frame count from
            // the binary int written below and counts detections itself.
            append("nFrames=").append(r.times.size).append('\n')
            append("nDets=").append(r.detCount()).append('\n')
            for ((k, v) in r.flags) append("flag.").append(k).append('=').append(v).append('\n')
            for ((k, v) in r.fingerprint) append("fp.").append(k).append('=').append(v).append('\n')
            append("--END--\n")
        }.toByteArray(Charsets.UTF_8)
        // The length prefix lets read take exactly the header bytes with readFully before
        // switching back to binary fields.
        d.writeInt(txt.size); d.write(txt)

        d.writeInt(r.times.size)
        for (t in r.times) d.writeLong(t)

        // r.dets must have at least times.size entries or the indexing throws; any extra entries
        // are not written.
        for (i in r.times.indices) {
            val frameDets = r.dets[i]
            d.writeInt(frameDets.size)
            for (det in frameDets) writeDet(d, det)
            // 逐帧低分审计:标志字节 0=无,1=有(后跟计数、低分框、低分检测)
            val audit = r.frameAudits?.getOrNull(i)
            // Because of getOrNull, a missing list, a shorter list and a null slot all write flag
            // byte 0, so read cannot tell these cases apart.
            if (audit == null) {
                d.writeByte(0)
            } else {
                d.writeByte(1)
                d.writeInt(audit.lowScoreCount)
                d.writeInt(audit.lowScoreBoxes.size)
                for (b in audit.lowScoreBoxes) writeBox(d, b)
                d.writeInt(audit.lowScoreDets.size)
                for (det in audit.lowScoreDets) writeDet(d, det)
            }
        }

        // 推理时守门表:有就按键排序存,无就写 -1 哨兵。
        val sk = r.skelEntries
        // -1 marks an absent table and 0 marks a present but empty one; read keeps that
        // distinction.
        if (sk == null) {
            d.writeInt(-1)
        } else {
            d.writeInt(sk.size)
            // Sorting the keys makes the bytes independent of the map's iteration order, so the
            // same table always encodes identically. Each entry takes 8 + 5×4 + 1 = 29 bytes.
            for (key in sk.keys.sorted()) {
                val e = sk[key]!!
                d.writeLong(key); d.writeFloat(e.cx); d.writeFloat(e.y2); d.writeFloat(e.w)
                d.writeFloat(e.skelSim); d.writeFloat(e.maxOther); d.writeByte(if (e.pass) 1 else 0)
            }
        }
        val dv = r.deadVetoRows
        if (dv == null) {
            d.writeInt(-1)
        } else {
            d.writeInt(dv.size)
            for (key in dv.keys.sorted()) {
                val rows = dv[key]!!
                d.writeLong(key); d.writeInt(rows.size)
                // Only the first three values of each row are stored; a row with fewer than three
                // throws ArrayIndexOutOfBoundsException, and longer rows are truncated.
                for (row in rows) { d.writeFloat(row[0]); d.writeFloat(row[1]); d.writeFloat(row[2]) }
            }
        }
        // Without this flush the tail of the run can stay in the 64 KiB buffer, since the wrapper
        // streams are never closed here.
        d.flush()
    }

    private fun writeBox(d: DataOutputStream, b: Box) {
        d.writeFloat(b.x1); d.writeFloat(b.y1); d.writeFloat(b.x2); d.writeFloat(b.y2); d.writeFloat(b.score)
    }

    /**
     * Field order is box, origin, hist, parts, hist2, and readDet must consume them in that order.
     * For example, a detection with a 16-float hist, null parts and null hist2 takes 20 + 4 + (4 +
     * 64) + 4 + 4 = 100 bytes.
     */
    private fun writeDet(d: DataOutputStream, det: Det) {
        writeBox(d, det.box)
        // origin 按 ordinal 写
        d.writeInt(det.origin.ordinal)
        writeF(d, det.hist)
        val parts = det.parts
        // A null parts array writes -1 and an empty one writes 0; each part is itself
        // length-prefixed and may be null.
        if (parts == null) d.writeInt(-1)
        else { d.writeInt(parts.size); for (p in parts) writeF(d, p) }
        writeF(d, det.hist2)
    }

    /**
     * A length prefix of -1 encodes null and 0 encodes an empty array, so readF returns them as
     * distinct values.
     */
    private fun writeF(d: DataOutputStream, a: FloatArray?) {
        if (a == null) { d.writeInt(-1); return }
        d.writeInt(a.size); for (v in a) d.writeFloat(v)
    }

    // ==================== read ====================

    class RunInput(
        val seq: Int,
        val runIndex: Int,
        val reuseFromRun: Int,
        val seed: Box,
        val pickTimeMs: Long,
        val times: List<Long>,
        val dets: List<List<Det>>,
        val frameAudits: List<FrameDetectionAudit?>?,   // 逐帧低分审计:无则 null
        val skelEntries: Map<Long, SkeletonGuide.Entry>?,   // null = 无骨架守门表
        val deadVetoRows: Map<Long, List<FloatArray>>?,
        val flags: Map<String, String>,
        val fingerprint: Map<String, String>
    ) {
        /**
         * Each call builds a new wrapper over the same map, and returns null when no table was
         * recorded.
         */
        fun skelGuide(): SkeletonGuide.Guide? = skelEntries?.let { SkeletonGuide.Guide(it) }
        fun deadVeto(): ContinuousSubjectTrackerV2.DeadSwitchVeto? =
            deadVetoRows?.let { ContinuousSubjectTrackerV2.DeadSwitchVeto(it) }
        /**
         * Counts detections across all frames; for example, frames of sizes 2, 0 and 1 give 3.
         * Low-score audit detections are not included.
         */
        fun detCount(): Int = dets.sumOf { it.size }
    }

    /**
     * Any truncated stream ends in EOFException from the DataInputStream reads, and a wrong magic
     * throws IllegalArgumentException through require.
     */
    fun read(inp: InputStream): RunInput {
        val d = DataInputStream(BufferedInputStream(inp, 1 shl 16))
        val magic = ByteArray(8); d.readFully(magic)
        val m = String(magic, Charsets.US_ASCII)
        require(m == MAGIC) {
            "不是录像文件(魔数=$m,期望 $MAGIC)。格式换版后旧录像不能读 —— 重录,别改魔数"
        }

        // A negative length here makes the ByteArray allocation throw NegativeArraySizeException.
        val txt = ByteArray(d.readInt()); d.readFully(txt)
        val kv = LinkedHashMap<String, String>()
        // lineSequence splits on "\n", "\r\n" or "\r", so the trailing "--END--" and the empty
        // string after the final newline are both skipped.
        for (line in String(txt, Charsets.UTF_8).lineSequence()) {
            if (line == "--END--" || line.isEmpty()) continue
            val eq = line.indexOf('=')
            // Splitting at the first '=' keeps any '=' inside values; lines without one are
            // dropped, and a repeated key keeps its last value.
            if (eq >= 0) kv[line.substring(0, eq)] = line.substring(eq + 1)
        }

        val nFrames = d.readInt()
        val times = ArrayList<Long>(nFrames); repeat(nFrames) { times.add(d.readLong()) }
        val dets = ArrayList<List<Det>>(nFrames)
        val audits = ArrayList<FrameDetectionAudit?>(nFrames)
        // If no frame carried an audit, frameAudits comes back null, matching how write treats a
        // null list and a list of all-null slots alike.
        var anyAudit = false
        repeat(nFrames) {
            val n = d.readInt()
            val list = ArrayList<Det>(n); repeat(n) { list.add(readDet(d)) }
            dets.add(list)
            // Any non-zero byte counts as present, though write only ever emits 1.
            val hasAudit = d.readByte().toInt() != 0
            if (!hasAudit) {
                audits.add(null)
            } else {
                val lowScoreCount = d.readInt()
                val nb = d.readInt()
                val boxes = ArrayList<Box>(nb); repeat(nb) { boxes.add(readBox(d)) }
                val nld = d.readInt()
                val lowDets = ArrayList<Det>(nld); repeat(nld) { lowDets.add(readDet(d)) }
                audits.add(FrameDetectionAudit(lowScoreCount, boxes, lowDets))
                anyAudit = true
            }
        }

        // A negative count restores null and zero restores an empty map, mirroring write.
        val skelN = d.readInt()
        val skelEntries = if (skelN < 0) null else {
            val m2 = LinkedHashMap<Long, SkeletonGuide.Entry>()
            repeat(skelN) {
                val key = d.readLong()
                // Arguments are evaluated left to right, so the entry is filled in stream order
                // cx, y2, w, skelSim, maxOther, pass; the constructor's positional parameters must
                // keep that order. Only byte 1 reads as true.
                m2[key] = SkeletonGuide.Entry(d.readFloat(), d.readFloat(), d.readFloat(),
                    d.readFloat(), d.readFloat(), d.readByte().toInt() == 1)
            }
            m2
        }
        val dvN = d.readInt()
        val deadVetoRows = if (dvN < 0) null else {
            // LinkedHashMap keeps the sorted order in which write stored the keys.
            val m3 = LinkedHashMap<Long, List<FloatArray>>()
            repeat(dvN) {
                val key = d.readLong(); val rn = d.readInt()
                val rows = ArrayList<FloatArray>(rn)
                repeat(rn) { rows.add(floatArrayOf(d.readFloat(), d.readFloat(), d.readFloat())) }
                m3[key] = rows
            }
            m3
        }

        // seq, runIndex and reuseFromRun fall back to -1 when they are missing or not integers,
        // whereas a missing seed or pickTimeMs throws IllegalStateException through error. Flag
        // and fingerprint keys lose their "flag." or "fp." prefix and keep header order.
        return RunInput(
            seq = kv["seq"]?.toIntOrNull() ?: -1,
            runIndex = kv["runIndex"]?.toIntOrNull() ?: -1,
            reuseFromRun = kv["reuseFromRun"]?.toIntOrNull() ?: -1,
            seed = parseBox(kv["seed"] ?: error("录像缺 seed")),
            pickTimeMs = kv["pickTimeMs"]?.toLongOrNull() ?: error("录像缺 pickTimeMs"),
            times = times, dets = dets,
            frameAudits = if (anyAudit) audits else null,
            skelEntries = skelEntries, deadVetoRows = deadVetoRows,
            flags = kv.filterKeys { it.startsWith("flag.") }.mapKeys { it.key.removePrefix("flag.") },
            fingerprint = kv.filterKeys { it.startsWith("fp.") }.mapKeys { it.key.removePrefix("fp.") }
        )
    }

    private fun readBox(d: DataInputStream) =
        Box(d.readFloat(), d.readFloat(), d.readFloat(), d.readFloat(), d.readFloat())

    /**
     * The origin is read by ordinal, so reordering or inserting DetOrigin entries changes the
     * meaning of existing recordings, and an out-of-range ordinal throws
     * IndexOutOfBoundsException. Stream order differs from the Det constructor order (box, hist,
     * parts, origin, hist2), so values are read into locals first.
     */
    private fun readDet(d: DataInputStream): Det {
        val box = readBox(d)
        // 与 writeDet 的写入顺序一致
        val origin = DetOrigin.entries[d.readInt()]
        val hist = readF(d)
        val nParts = d.readInt()
        // Each part is read with readF, so individual parts may come back null.
        val parts = if (nParts < 0) null else Array(nParts) { readF(d) }
        val hist2 = readF(d)
        return Det(box, hist, parts, origin, hist2)
    }

    /**
     * n = 0 yields an empty array, distinct from the null returned for -1.
     */
    private fun readF(d: DataInputStream): FloatArray? {
        val n = d.readInt(); if (n < 0) return null
        val a = FloatArray(n); for (i in a.indices) a[i] = d.readFloat(); return a
    }

    private fun fmtBox(b: Box) = "${b.x1},${b.y1},${b.x2},${b.y2},${b.score}"
    /**
     * Expects exactly five comma-separated numbers; for example, "1.0,2.0,3.0,4.0,0.9" gives
     * Box(1, 2, 3, 4, 0.9). A wrong count throws IllegalArgumentException and a non-numeric part
     * throws NumberFormatException.
     */
    private fun parseBox(s: String): Box {
        val p = s.split(',')
        require(p.size == 5) { "seed 格式错: $s" }
        return Box(p[0].toFloat(), p[1].toFloat(), p[2].toFloat(), p[3].toFloat(), p[4].toFloat())
    }
}
