package com.daltario.studio.canvas

/**
 * The seven wet-engine knobs, each in 0..1.
 *
 * Thread safety: the knobs are @Volatile so they can be set from one thread
 * and read from another.
 */
class WetParams {
    /**
     * Each knob is volatile on its own, so knobs set together can still be read as a mixed set.
     */
    @Volatile var wetness = 0.5f
    @Volatile var pigment = 0.6f
    @Volatile var flow = 0.5f
    @Volatile var dry = 0.5f
    @Volatile var granulation = 0.5f
    @Volatile var edge = 0.5f
    @Volatile var tilt = 0.6f
}
