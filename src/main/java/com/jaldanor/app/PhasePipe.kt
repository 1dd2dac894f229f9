package com.jaldanor.app

/**
 * Folds one job's ordered stream of (phase, intra∈[0,1]) reports into its [ProgressBudget].
 *
 * [roundsOf] gives the number of rounds each phase iterates; a phase's progress is split across its rounds,
 * equally or by the weights from [weightsOf] when they hold one positive weight per round.
 */
class PhasePipe(
    private val budget: ProgressBudget, private val roundsOf: (Phase) -> Int = { 1 },
    // Per-round weights for a phase, or null for an equal 1/rounds split.
    private val weightsOf: (Phase, Int) -> List<Float>? = { _, _ -> null },
) {
    // Round counts looked up from a map; a missing entry reads 1.
    constructor(budget: ProgressBudget, rounds: Map<Phase, Int>) : this(budget, { rounds[it] ?: 1 })

    // The round index can pass rounds-1; it is clamped only where it is read.
    private val roundIdx = HashMap<Phase, Int>()
    private val lastIntra = HashMap<Phase, Float>()
    // Start time of each round; a round is opened by a restart (intra drops) or a phase's first report.
    private val roundStarts = HashMap<Phase, MutableList<Long>>()
    // Per-round durations in ms; the last round runs until [endMs].
    fun roundDurationsMs(p: Phase, endMs: Long): List<Long> {
        val s = roundStarts[p] ?: return emptyList()
        // Example: starts [0, 400] with endMs 1000 give [400, 600]; negative spans become 0.
        return s.indices.map { i -> (if (i + 1 < s.size) s[i + 1] else endMs) - s[i] }.map { it.coerceAtLeast(0) }
    }

    fun onPhase(p: Phase, intra: Float, nowMs: Long) {
        val rounds = roundsOf(p).coerceAtLeast(1)
        // An intra drop of more than half means the phase restarted: advance to the next round.
        val prev = lastIntra[p]
        if (prev != null && intra < prev - 0.5f) roundIdx[p] = (roundIdx[p] ?: 0) + 1
        lastIntra[p] = intra
        // Uses the same drop test as the round advance, so each restart adds one start time.
        if (prev == null || intra < prev - 0.5f) roundStarts.getOrPut(p) { mutableListOf() }.add(nowMs)
        // Overall phase progress: finished rounds' weights plus the current round's share.
        val ri = (roundIdx[p] ?: 0).coerceAtMost(rounds - 1)
        // Weights are not normalised; a sum other than 1 is only clamped to [0,1].
        val w = weightsOf(p, rounds)?.takeIf { it.size == rounds && it.all { x -> x > 0f } }
        // Example: 3 equal rounds, round 1 at intra 0.5 gives (1+0.5)/3 = 0.5.
        val phaseIntra = if (w != null)
            ((w.take(ri).sum() + w[ri] * intra).coerceIn(0f, 1f))
        else
            ((ri + intra) / rounds).coerceIn(0f, 1f)
        budget.report(p, phaseIntra, nowMs)
        // When a phase with real progress completes, enter the next phase that has a budget.
        if (phaseIntra >= 0.999f && p.realProgress) nextWithBudget(p)?.let { budget.enter(it, nowMs) }
    }

    private fun nextWithBudget(p: Phase): Phase? {
        val index = Phase.ORDER.indexOf(p)
        if (index < 0) return null
        // Skips phases with no frozen budget and returns null when none follow.
        return Phase.ORDER.drop(index + 1).firstOrNull { budget.frozenPhaseSec(it) > 0.0 }
    }
}
