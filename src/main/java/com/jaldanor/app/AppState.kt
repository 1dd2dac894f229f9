package com.jaldanor.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-wide plain compose state. */
object AppState {
    /**
     * Every field is Compose snapshot state, so writes recompose the readers.
     */
    var videoUri: Uri? by mutableStateOf(null)     // trimmed working file (px source)
    // rawVideoUri is the original local file; trimStartMs/trimEndMs are the trim range within it.
    var rawVideoUri: Uri? by mutableStateOf(null)
    var trimStartMs: Long by mutableStateOf(0L)
    var trimEndMs: Long by mutableStateOf(0L)
    var effect: String by mutableStateOf("vertical")

    // Tap-picked subject(s) on the original (pre-trim) video.
    var subjectSeed: Box? by mutableStateOf(null)   // union frame (ORIGINAL coords)
    var subjectSeeds: List<Box>? by mutableStateOf(null)  // per-subject seeds
    // Second subject's own track.
    var track2: List<Anchor> by mutableStateOf(emptyList())
    /**
     * Both times below are on the untrimmed timeline, not the trimmed working file's.
     */
    var pickTimeMs: Long by mutableStateOf(1000L)   // original-video ms the seed was picked at
    var analyzeTimeMs: Long by mutableStateOf(1000L)  // ORIGINAL ms where analysis starts
    var track: List<Anchor> by mutableStateOf(emptyList())
    var outputVertical: String? by mutableStateOf(null)
    var outputHorizontal: String? by mutableStateOf(null)
    var genError: String? by mutableStateOf(null)
    var workId: String? by mutableStateOf(null)
    var toastMsg: String? by mutableStateOf(null)
    var fromWork: Boolean by mutableStateOf(false)  // edit was entered from an existing work

    // subject-pick stage: the user-facing first frame + proposed boxes
    var analyzeFrame: Bitmap? by mutableStateOf(null)
    /**
     * reset clears this together with analyzeFrame.
     */
    var analyzeBoxes: List<Box> by mutableStateOf(emptyList())

    // the Style this render was produced with
    var renderedStyleV: StyleConfig? by mutableStateOf(null)
    var renderedStyleL: StyleConfig? by mutableStateOf(null)
    var renderStamp: Int by mutableStateOf(0)

    /**
     * Clears per-work results and helper caches. videoUri, rawVideoUri, the trim range, effect,
     * pickTimeMs, toastMsg and renderStamp are kept. analyzeTimeMs goes back to its 1000 ms
     * default.
     */
    fun reset() {
        track = emptyList(); track2 = emptyList(); outputVertical = null; outputHorizontal = null
        subjectSeed = null; subjectSeeds = null; genError = null; workId = null; fromWork = false
        analyzeFrame = null; analyzeBoxes = emptyList(); analyzeTimeMs = 1000L
        renderedStyleV = null; renderedStyleL = null
        FaceMaskPlanner.clearCache(); AudioBeats.clearCache()
        EmojiSticker.release(); TrackSummary.clear(); TroubleReport.clear()
    }
}
