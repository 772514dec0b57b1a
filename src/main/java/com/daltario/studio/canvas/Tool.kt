package com.daltario.studio.canvas

/** Active tool mode. */
enum class Tool {
    /**
     * NONE is the state where no tool mode is active.
     */
    NONE,
    SELECT,
    TRANSFORM,
    PICKER,
    REFORM,
}
