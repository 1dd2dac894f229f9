/*
 * Gates each RENDER zoom event on body pose. It decodes frames across the event's attack window,
 * estimates keypoints inside the anchor box interpolated to each frame time, and lets
 * VerticalActionPoseClassifier accept or reject the event. evaluate starts with every event
 * eligible and only clears flags the classifier rejects, so non-RENDER events keep true and null
 * evidence. Finished results go into a small process-wide LRU cache, keyed by uri, fps, anchors
 * and events and guarded by locking the map. Callers get their own copies of the arrays and lists.
 */
package com.jaldanor.app

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log

internal object VerticalActionPoseGate {
    /**
     * Holds the classifier's measurements for one event; every measurement is null when the
     * classifier returned null, in which case eligible is true and reliableTransitions is 0.
     */
    data class EventEvidence(
        val eligible: Boolean,
        val upperEnergy: Float?,
        val lowerEnergy: Float?,
        val bodyLevelTravel: Float?,
        val minimumTorsoVerticality: Float?,
        val armsOwnBothHorizontalEdges: Boolean?,
        val reliableTransitions: Int
    )

    /**
     * Both eligibility and evidence are indexed like the events list given to evaluate; sampledNow
     * is true only when this call decoded frames.
     */
    data class Result(
        val eligibility: BooleanArray,
        val evidence: List<EventEvidence?>,
        val sampledNow: Boolean
    )

    private const val CACHE_SIZE = 8
    private const val SAMPLE_LONG_SIDE = 1280
    /**
     * Seven points span the attack window inclusively, so consecutive points are a sixth of the
     * window apart.
     */
    private const val SAMPLES_PER_ATTACK = 7

    // Access-ordered map that drops the least recently used entry beyond CACHE_SIZE.
    private val cache = object : LinkedHashMap<String, Result>(CACHE_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Result>?): Boolean =
            size > CACHE_SIZE
    }

    fun evaluate(
        ctx: Context,
        uri: Uri,
        anchors: List<Anchor>,
        events: List<VerticalActionZoomPlanner.Event>,
        fps: Int,
        allowSampling: Boolean,
        onProgress: (Float) -> Unit
    ): Result {
        val eligibility = BooleanArray(events.size) { true }
        val evidence = MutableList<EventEvidence?>(events.size) { null }
        val candidates = events.indices.filter {
            events[it].decision == VerticalActionZoomPlanner.Decision.RENDER
        }
        // With nothing to check, all events stay eligible and nothing is cached.
        if (candidates.isEmpty() || anchors.isEmpty() || fps <= 0) {
            return Result(eligibility, evidence, sampledNow = false)
        }

        val key = cacheKey(uri, anchors, events, fps)
        synchronized(cache) {
            // A hit is served before the allowSampling check, so callers that may not sample still
            // get earlier results.
            cache[key]?.let {
                return it.copy(
                    eligibility = it.eligibility.clone(),
                    evidence = it.evidence.toList(),
                    sampledNow = false
                )
            }
        }
        // Without a cached result and without permission to sample, every event stays eligible.
        if (!allowSampling) {
            return Result(eligibility, evidence, sampledNow = false)
        }

        val samplesByEvent = candidates.associateWith { sampleTimes(events[it], fps) }
        // Overlapping windows share timestamps, so each distinct time is decoded once for all
        // events.
        val targetMs = samplesByEvent.values.flatten().distinct().sorted()
        val started = SystemClock.elapsedRealtime()
        // A failed decode leaves every event eligible, unsampled and uncached, so a later call retries.
        val decoded = runCatching {
            PoseEstimator.init(ctx)
            FrameSampler.sample(
                ctx,
                uri,
                250L,
                SAMPLE_LONG_SIDE,
                targetMs.size,
                targetMs,
                onProgress
            )
        }.onFailure {
            Log.w("SDBENCH", "动作姿态门失败，保留原运镜: ${it.message}")
        }.getOrElse { return Result(eligibility, evidence, sampledNow = false) }

        try {
            // Requested times missing from the decoder's output are skipped per frame below rather
            // than failing the event.
            val bitmapAt = decoded.associateBy({ it.first }, { it.second })
            for ((eventIndex, samples) in samplesByEvent) {
                val poseFrames = samples.mapNotNull { timeMs ->
                    val bitmap = bitmapAt[timeMs] ?: return@mapNotNull null
                    // The box is centre x, centre y, width and height as fractions of the frame;
                    // with cx 0.5, w 0.2 and a 1000 px wide bitmap, the crop runs from x 400 to
                    // 600.
                    val box = interpAnchor(anchors, timeMs)
                    // A failed estimate drops only that frame.
                    val pose = runCatching {
                        PoseEstimator.keypointsAt(
                            bitmap,
                            (box[0] - box[2] / 2f) * bitmap.width,
                            (box[1] - box[3] / 2f) * bitmap.height,
                            (box[0] + box[2] / 2f) * bitmap.width,
                            (box[1] + box[3] / 2f) * bitmap.height
                        )
                    }.getOrNull() ?: return@mapNotNull null
                    VerticalActionPoseClassifier.PoseFrame(pose.xs, pose.ys, pose.scores)
                }
                val decision = VerticalActionPoseClassifier.classify(poseFrames)
                // A null decision keeps the event eligible.
                val accepted = decision?.eligible ?: true
                eligibility[eventIndex] = accepted
                evidence[eventIndex] = EventEvidence(
                    eligible = accepted,
                    upperEnergy = decision?.upperEnergy,
                    lowerEnergy = decision?.lowerEnergy,
                    bodyLevelTravel = decision?.bodyLevelTravel,
                    minimumTorsoVerticality = decision?.minimumTorsoVerticality,
                    armsOwnBothHorizontalEdges = decision?.armsOwnBothHorizontalEdges,
                    reliableTransitions = decision?.reliableTransitions ?: 0
                )
                Log.i(
                    "SDBENCH",
                    "动作姿态门 event=$eventIndex eligible=$accepted " +
                        "upper=${decision?.upperEnergy} lower=${decision?.lowerEnergy} " +
                        "bodyTravel=${decision?.bodyLevelTravel} " +
                        "torsoVertical=${decision?.minimumTorsoVerticality} " +
                        "armEdges=${decision?.armsOwnBothHorizontalEdges} " +
                        "pairs=${decision?.reliableTransitions ?: 0}"
                )
            }
        } finally {
            // Bitmaps are recycled even if classification throws, so decoded must not be read
            // after this block.
            for ((_, bitmap) in decoded) if (!bitmap.isRecycled) bitmap.recycle()
        }
        val result = Result(eligibility, evidence, sampledNow = true)
        Log.i(
            "SDBENCH",
            "动作姿态门完成 candidates=${candidates.size} targets=${targetMs.size} " +
                "decoded=${decoded.size} elapsedMs=${SystemClock.elapsedRealtime() - started}"
        )
        synchronized(cache) {
            // The cached copy has sampledNow false so later hits report that no sampling happened
            // in that call.
            cache[key] = result.copy(
                eligibility = result.eligibility.clone(),
                evidence = result.evidence.toList(),
                sampledNow = false
            )
        }
        return result
    }

    private fun sampleTimes(event: VerticalActionZoomPlanner.Event, fps: Int): List<Long> {
        // Frames become milliseconds by integer division: frame 45 at 30 fps gives 1500 ms.
        val start = event.attackStart * 1_000L / fps.toLong()
        val end = event.attackEnd * 1_000L / fps.toLong()
        if (end <= start) return listOf(start)
        // With start 1500 and end 2100 this gives 1500, 1600 through 2100; for start 0 and end 3
        // the values 0,0,1,1,2,2,3 collapse to 0,1,2,3.
        return (0 until SAMPLES_PER_ATTACK).map { index ->
            start + (end - start) * index / (SAMPLES_PER_ATTACK - 1)
        }.distinct()
    }

    /**
     * Expects a non-empty list sorted by tMs; times outside it clamp to the first or last box.
     */
    private fun interpAnchor(anchors: List<Anchor>, timeMs: Long): FloatArray {
        if (timeMs <= anchors.first().tMs) return anchors.first().asBox()
        if (timeMs >= anchors.last().tMs) return anchors.last().asBox()
        var low = 0
        var high = anchors.lastIndex
        // The search keeps anchors[low].tMs below timeMs and anchors[high].tMs at or above it,
        // ending with two adjacent anchors.
        while (low + 1 < high) {
            val middle = (low + high) ushr 1
            if (anchors[middle].tMs < timeMs) low = middle else high = middle
        }
        val before = anchors[low]
        val after = anchors[high]
        // The divisor is at least 1 ms so equal timestamps cannot divide by zero; at 1250 ms
        // between anchors at 1000 and 1500, ratio is 0.5.
        val ratio = (timeMs - before.tMs).toFloat() /
            (after.tMs - before.tMs).coerceAtLeast(1L)
        return floatArrayOf(
            before.cx + (after.cx - before.cx) * ratio,
            before.cy + (after.cy - before.cy) * ratio,
            before.w + (after.w - before.w) * ratio,
            before.h + (after.h - before.h) * ratio
        )
    }

    private fun Anchor.asBox(): FloatArray = floatArrayOf(cx, cy, w, h)

    private fun cacheKey(
        uri: Uri,
        anchors: List<Anchor>,
        events: List<VerticalActionZoomPlanner.Event>,
        fps: Int
    ): String {
        // Float fields are mixed in by raw bits, so any change in an anchor value normally changes
        // the key.
        var anchorHash = 1
        for (anchor in anchors) {
            anchorHash = 31 * anchorHash + anchor.tMs.hashCode()
            anchorHash = 31 * anchorHash + anchor.cx.toBits()
            anchorHash = 31 * anchorHash + anchor.cy.toBits()
            anchorHash = 31 * anchorHash + anchor.w.toBits()
            anchorHash = 31 * anchorHash + anchor.h.toBits()
        }
        // Every event is in the key, not only the RENDER ones, so changing any decision or window
        // starts a fresh cache entry.
        val eventsKey = events.joinToString(",") {
            "${it.attackStart}-${it.attackEnd}-${it.decision}"
        }
        return "$uri|$fps|$anchorHash|$eventsKey"
    }
}
