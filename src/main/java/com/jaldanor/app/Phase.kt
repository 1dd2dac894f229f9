package com.jaldanor.app

/** Pipeline phases in run order; [ORDER] lists them in that order. */
enum class Phase(val family: Family, val realProgress: Boolean) {
    // realProgress — when such a phase completes, [PhasePipe] enters the next phase that has a budget.
    DETECT(Family.INFER, true), REID(Family.INFER, true), TRACK(Family.INFER, false),
    AUDIO_FADE(Family.AUDIO, true), BEAT(Family.AUDIO, true), MASK(Family.INFER, true), RENDER(Family.RENDER, true);

    companion object {
        /**
         * Follows declaration order, so reordering the constants changes which phase PhasePipe
         * enters next.
         */
        val ORDER: List<Phase> = values().toList()
    }
}
