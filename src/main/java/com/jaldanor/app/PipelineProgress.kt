package com.jaldanor.app

/** Process-wide progress channel: pipeline stages call [report] as their work advances. Every report
 *  touches [StallProbe] as evidence of life and is then forwarded to the attached sink, if any. */
object PipelineProgress {
    /** Receiver of progress reports, installed by [attach] and removed by [detach]. */
    @Volatile private var sink: ((Phase, Float) -> Unit)? = null
    /**
     * Only one sink is held; attach replaces the previous one.
     */
    fun attach(f: (Phase, Float) -> Unit) { sink = f }; fun detach() { sink = null }

    /** A pipeline reached [phase] at [intra]∈[0,1]; the installed [sink] owns the rest. */
    fun report(phase: Phase, intra: Float = 0f) { StallProbe.touch(); sink?.invoke(phase, intra) }

    const val DECODE_SHARE = 0.6f

}
