package com.daltario.studio.canvas

/**
 * Pure timeline playhead stepping, kept free of Android types so frame selection
 * is unit-testable. This only decides WHICH frame index plays next and which way.
 */
object Timeline {
    /** Result of advancing one tick: the new frame + next direction, and whether the
     *  playhead reached the end and must STOP (LoopMode.ONE_SHOT — play once, don't wrap). */
    class Step(val tick: Int, val dir: Int, val done: Boolean)

    /** Expand per-frame holds into the PLAYBACK tick sequence: each frame index is
     *  repeated so a frame holds for extra ticks at the global rate, with no per-frame
     *  timers. holds[i] = EXTRA ticks frame i is shown (0 = one tick, the default).
     *  Clamped ≥ 0 so a bad value can't shrink below one tick per frame. */
    fun ticksOf(holds: List<Int>): IntArray {
        /**
         * Each frame contributes hold + 1 ticks, e.g. holds [0, 2] gives 4 ticks, [0, 1, 1, 1].
         * Empty holds give an empty array.
         */
        val total = holds.sumOf { it.coerceAtLeast(0) + 1 }
        val out = IntArray(total)
        var k = 0
        holds.forEachIndexed { frame, h ->
            repeat(h.coerceAtLeast(0) + 1) { out[k++] = frame }
        }
        return out
    }

    /** Advance one tick. Returns the next frame index, the next direction, and done=true
     *  only for LoopMode.ONE_SHOT once it is on the last frame. */
    fun next(tick: Int, dir: Int, total: Int, mode: LoopMode): Step {
        // With zero or one frame the playhead stays on frame 0, and one-shot reports done at once.
        if (total <= 1) return Step(0, 1, mode == LoopMode.ONE_SHOT)
        return when (mode) {
            LoopMode.LOOP -> Step((tick + 1) % total, 1, false)
            LoopMode.ONE_SHOT -> {
                val n = tick + 1
                // Past the end, one-shot stays on the last frame and keeps reporting done.
                if (n >= total) Step(total - 1, 1, true) else Step(n, 1, false)
            }
            LoopMode.PING_PONG -> {
                var n = tick + dir; var d = dir
                // Bounces without showing the end frame twice: with 3 frames, tick 2 going forward
                // gives frame 1 going back.
                if (n >= total) { d = -1; n = total - 2 }
                // Mirror of the forward bounce: tick 0 going back gives frame 1 going forward.
                if (n < 0) { d = 1; n = 1 }
                Step(n, d, false)
            }
        }
    }

    /** The frame order of one playback cycle, for GIF export. Ping-pong bounces
     *  between the ends without repeating them, e.g. [A,B,C,B] for three frames;
     *  loop and one-shot keep plain count order. */
    fun exportOrder(count: Int, mode: LoopMode): List<Int> {
        val inc = (0 until count).toList()
        // With two frames ping-pong has no inner frames, so it keeps [0, 1].
        return if (mode == LoopMode.PING_PONG && count > 2)
            inc + (count - 2 downTo 1).toList() else inc
    }
}
