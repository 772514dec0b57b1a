/*
 * Immutable stroke sample holding position, pressure, tilt and a timestamp.
 */
package com.daltario.studio.canvas

class StrokePoint(val x: Float, val y: Float, val pressure: Float, val tilt: Float, val time: Long)
