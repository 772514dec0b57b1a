/*
 * Implements the painting surface as a custom Android View that owns a layered document (vector
 * strokes, raster images and watercolour simulations), its undo history and the view transform.
 * Touch input goes to one of three paths: an active tool (selection, transform, picker, reform), a
 * stroke, or a multi-finger pan, zoom and rotate gesture. Each non-wet layer is rasterized into a
 * view-sized cache bitmap at cacheMatrix, either synchronously or on background threads guarded by
 * a generation counter, and onDraw composites those caches through the delta between cacheMatrix
 * and viewMatrix. Edits are recorded as undo/redo closure pairs through perform or commit, so each
 * operation sets opLabel first and flushes pending rebuilds before it draws straight into a cache.
 * Wet layers are stepped by a separate thread, and the code locks the simulation object around
 * each access to it.
 */
package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.daltario.studio.edit.Affine
import com.daltario.studio.edit.LayerOps
import com.daltario.studio.edit.Selection
import com.daltario.studio.project.DocData
import com.daltario.studio.project.LayerData
import com.daltario.studio.project.WetPack
import com.daltario.studio.ui.Toast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The drawing canvas: a document of layers with undo/redo history and history replay.
 */
class DrawingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Pairs a before and an after wet snapshot. Instances are kept in snapHolders, which applyDoc
     * empties when a document is loaded.
     */
    private class SnapHolder(var pre: WetSnapshot?, var post: WetSnapshot?)

    /**
     * True while frame playback runs. startPlayback sets it and stopPlayback or detaching clears
     * it; while it is set, onTouchEvent swallows all input and any touch down stops playback.
     */
    var animPlaying = false
        private set
    /**
     * Strength handed to StrokeCleaner.clean in endStroke. Above 0.01 it cleans non-direct strokes
     * with pixelCell 0 and at least 4 points; a cleaned stroke then gets a region rebuild instead
     * of an incremental finish.
     */
    var autoCorrect: Float = 0f
    /**
     * Key of the cached checker path, docW * 100000 + docH, so drawPaper rebuilds the path only
     * when the document size changes.
     */
    private var checkerFor = 0f
    private var checkerPath: Path? = null
    /**
     * The vector stroke being drawn, or null. Wet strokes never set it; they use wetLayerCur
     * instead.
     */
    private var cur: Stroke? = null
    /**
     * Index of the first segment of cur not yet drawn to the layer cache or to liveBmp. addPoints
     * and endStroke advance it so that no segment is drawn twice.
     */
    private var curDrawn = 0
    /**
     * Document-space corners of a rectangle or ellipse selection draft; dragStart is fixed at the
     * touch down and dragCur follows the finger.
     */
    private var dragCur: FloatArray? = null
    private var dragStart: FloatArray? = null
    /**
     * The wet simulation thread. It is null while detached or while no wet layer has been created.
     */
    private var engine: WetEngine? = null
    /**
     * User eraser toggle. A stylus eraser end also erases, whatever this is set to.
     */
    var eraser = false
    /**
     * Layer pulsed by drawLayerFlash after a pen long-press peek; cleared after 1600 ms or when
     * the layer is gone.
     */
    private var flashLayer: Layer? = null
    private var flashStart = 0L
    private var flashX = 0f
    private var flashY = 0f
    /**
     * Source layer and floating layer produced by a MOVE selection action. commitTransform merges
     * the floating layer back into the source once the transform ends.
     */
    private var floatMove: Pair<Layer, Layer>? = null
    /**
     * Highest number of fingers seen in the current gesture; endGesture uses it to tell a
     * two-finger tap (undo) from a three-finger tap (redo).
     */
    private var gesturePeak = 0
    private var gestureStart = 0L
    /**
     * Summed centroid, spread and doubled angle movement of the gesture in screen pixels; 24 marks
     * the view as user-moved and 30 rules out a tap.
     */
    private var gestureTravel = 0f
    private var gesturing = false
    /**
     * View size the cached background grid lines were built for.
     */
    private var gridH = 0
    private var gridLines: FloatArray? = null
    private var gridW = 0
    /**
     * Screen-edge insets in pixels that fitToView keeps the document clear of.
     */
    private var insetB = 0
    private var insetL = 0
    private var insetR = 0
    private var insetT = 0
    /**
     * Previous gesture measurement (angle, centroid, finger spread); moveGesture applies only the
     * change since the last event.
     */
    private var lastAng = 0f
    private var lastBtnState = 0
    private var lastCx = 0f
    private var lastCy = 0f
    private var lastDist = 0f
    /**
     * Last frame layer shown while it was active; displayFrame falls back to it when the active
     * layer is not a frame.
     */
    private var lastFrame: Layer? = null
    /**
     * System.nanoTime of the last gesture-triggered cache rebuild, used to throttle rebuilds
     * during a pan.
     */
    private var lastGestureRebuild = 0L
    /**
     * Time of the last toast shown by notice, in wall-clock milliseconds.
     */
    private var lastNotice = 0L
    /**
     * Event time of the last stylus button press; 0 means no press is waiting for a second one.
     */
    private var lastPenBtnT = 0L
    /**
     * Last raw screen-space sample of the stroke. endStroke uses these to let the smoothed
     * position catch up with where the pen really ended.
     */
    private var lastRawP = 0f
    private var lastRawT = 0L
    private var lastRawTilt = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    /**
     * Screen-size buffer that collects the committed chunks of a translucent stroke, so that
     * overlapping segments do not build up alpha before the stroke is drawn once at its opacity.
     */
    private var liveBmp: Bitmap? = null
    private var liveCanvas: Canvas? = null
    /**
     * Long-press candidate: whether it came from a pen, and its screen position for the move slop
     * check and for the action.
     */
    private var lpPen = false
    private var lpX = 0f
    private var lpY = 0f
    /**
     * Host callbacks. onChanged runs after every notifyChanged; the others report colour use,
     * picks, peeks, pen double taps, playback frames and replay progress.
     */
    var onChanged: (() -> Unit)? = null
    var onColorPicked: ((Int) -> Unit)? = null
    var onColorUsed: ((Int) -> Unit)? = null
    var onInteract: (() -> Unit)? = null
    var onLayerPeeked: ((Int) -> Unit)? = null
    var onPenDoubleTap: (() -> Unit)? = null
    var onPlayFrame: ((Int) -> Unit)? = null
    var onReplayProgress: ((Int, Int) -> Unit)? = null
    /**
     * True when a queued background rebuild should also move cacheMatrix to its snapshot matrix on
     * install.
     */
    private var pendingSetsCache = false
    /**
     * Eyedropper state: whether the loupe is shown, the sampled colour and the screen point it was
     * sampled at.
     */
    private var pickActive = false
    private var pickColor = 0
    private var pickX = 0f
    private var pickY = 0f
    /**
     * Frame layer on screen during playback, and its index in the tick list built by
     * Timeline.ticksOf.
     */
    private var playLayer: Layer? = null
    private var playTick = 0
    /**
     * Set on the UI thread before a rebuild job is queued and cleared in that job's posted result;
     * moveGesture queues no new rebuild while it is true.
     */
    @Volatile
    private var rebuildBusy = false
    /**
     * Rebuild generation. cancelRebuild and scheduleRebuild increase it, and a worker or install
     * step whose captured value no longer matches drops its work.
     */
    private var rebuildGen = 0
    /**
     * Number of applied commands at which replay stops.
     */
    private var replayEnd = 0
    /**
     * Stroke being drawn out during replay, its layer and the count of points shown so far;
     * drawLayerContent draws this partial stroke over the layer.
     */
    private var replayPartial: Stroke? = null
    private var replayPartialLayer: Layer? = null
    private var replayPartialN = 0
    /**
     * Uptime at which the current replay phase began; the next command waits until this time.
     */
    private var replayPhaseAt = 0L
    /**
     * True during history replay; input is swallowed and a touch down stops it.
     */
    var replaying = false; private set
    /**
     * Reform tool state: rfIndex is where the edited stroke sat in its layer, rfLayer and rfOld
     * the layer and original stroke, rfLive the edited preview.
     */
    private var rfIndex = 0
    private var rfLayer: Layer? = null
    private var rfLive: Stroke? = null
    /**
     * Reform mode: 0 drags the middle of the stroke, 1 extends or trims from its last point, 2
     * from its first point.
     */
    private var rfMode = 0
    private var rfOld: Stroke? = null
    /**
     * Arc-length position on the densified stroke closest to the touch down.
     */
    private var rfS0 = 0f
    /**
     * Document point of the touch down; rfMove offsets the stroke by the drag relative to it.
     */
    private var rfStartX = 0f
    private var rfStartY = 0f
    /**
     * Hit tolerance in document units (26 dp at the current zoom), reused to size edge zones and
     * drag windows.
     */
    private var rfTol = 0f
    /**
     * Total arc length of the densified stroke.
     */
    private var rfTotal = 0f
    /**
     * Screen position of the reform pointer, where drawReformOverlay draws its rings.
     */
    private var rfX = 0f
    private var rfY = 0f
    /**
     * True while pickAt renders onDraw into the 1×1 sample bitmap; overlays check it so that they
     * never end up in the picked colour.
     */
    private var sampling = false
    /**
     * Document-space outline of selection, rebuilt by setSelection and drawn as marching ants.
     */
    private var selPath: Path? = null
    private var selection: Selection? = null
    /**
     * Number of vertices placed so far in a polygon selection; polyPts holds two floats each.
     */
    val polyCount get() = polyPts.size / 2
    val hasSelection get() = selection != null
    /**
     * Streamline filter state in screen space: slX/slY is the first low-pass stage, sl2X/sl2Y the
     * second, slP the smoothed pressure and slT the previous sample time.
     */
    private var sl2X = 0f
    private var sl2Y = 0f
    private var slP = 0f
    private var slT = 0L
    private var slX = 0f
    private var slY = 0f
    /**
     * Stabilizer output from the previous sample in screen space; each new sample moves only part
     * of the way from here.
     */
    private var smX = 0f
    private var smY = 0f
    /**
     * Stabilizer strength 0..1; each sample then follows the raw input by 1 - 0.92 * stabilizer.
     */
    var stabilizer = 0f
    /**
     * Streamline strength; above 0.01 points pass through streamStep before they are stored.
     */
    var streamline = 0f
    /**
     * Whether the current stroke comes from a stylus; finger strokes replace pressure with a fixed
     * 0.7.
     */
    private var strokeByPen = false
    private var tfBefore: FloatArray? = null
    private var tfLast: FloatArray? = null
    /**
     * Layer under the transform tool; set by beginTransform and cleared by commitTransformCore.
     */
    private var tfLayer: Layer? = null
    /**
     * Toggling this registers or unregisters the accelerometer through updateSensor.
     */
    var tiltFlow = false
        set(value) {
            field = value
            // Applies the toggle at once; updateSensor only registers while the view is attached.
            updateSensor()
        }
    @Volatile
    private var tiltX = 0f
    @Volatile
    private var tiltY = 0f
    /**
     * Screen point of the tool touch down; toolMoved turns true once the pointer strays more than
     * 10 dp from it, which separates taps from drags.
     */
    private var toolDownX = 0f
    private var toolDownY = 0f
    private var toolMoved = false
    /** True while the transform tool is on. */
    val transformMode get() = tool == Tool.TRANSFORM
    /**
     * True once the user has panned, zoomed or rotated; from then on resizes and inset changes
     * keep the view instead of refitting it.
     */
    private var userMoved = false
    /**
     * Previous wet stamp position in simulation cells and its pressure; wetLastX is NaN before the
     * first stamp of a stroke.
     */
    private var wetLastP = 0f
    private var wetLastY = 0f
    /**
     * Wet layer the current stroke paints on, or null; addPoints and endStroke take the wet path
     * while it is set.
     */
    private var wetLayerCur: Layer? = null
    /**
     * Simulation snapshot from before the wet stroke; the undo step restores it.
     */
    private var wetPre: WetSnapshot? = null

    /**
     * Raster documents bake each stroke into a layer bitmap instead of keeping vector strokes;
     * convertToRaster turns this on for good.
     */
    var raster = false;     private set

    /** Layer cap: fixed in vector mode; in raster mode a byte budget divided by one RGBA layer's size,
     *  never below 3. */
    val maxLayers: Int get() = if (!raster) MAX_LAYERS else
        (251658240L / (docW.toLong() * docH.toLong() * 4L).coerceAtLeast(1L)).toInt().coerceIn(3, MAX_LAYERS)

    /**
     * Document size in pixels. Only setDocSize writes it, keeping docRect in step.
     */
    var docW = 2048f; private set
    var docH = 1536f; private set
    /**
     * Document bounds; almost every drawing path clips to it, so nothing paints outside the page.
     */
    private val docRect = RectF(0f, 0f, 2048f, 1536f)
    private fun setDocSize(w: Int, h: Int) { docW = w.toFloat(); docH = h.toFloat(); docRect.set(0f, 0f, docW, docH) }

    /**
     * Pixel-art cell size in document units, 0 when off. New strokes copy it, and the grid overlay
     * uses it.
     */
    var pixelCell = 0; private set
    var pixelGrid = true; private set

    /**
     * Changes pixel mode outside the undo history; the cell size is clamped to 0..512.
     */
    fun setPixelMode(cell: Int, grid: Boolean = pixelGrid) {
        pixelCell = cell.coerceIn(0, 512)
        pixelGrid = grid
        notifyChanged()
    }

    /**
     * When true, fingers never draw: any non-palm finger down starts a gesture, which needs two
     * fingers to take effect.
     */
    var stylusOnly = true

    /**
     * Brush and size, colour and opacity for the next stroke; eraserBrush is used whenever the
     * stroke erases.
     */
    var brush: Brush = Brush.ROUND
    var eraserBrush: Brush = Brush.ROUND
    var brushSize = 12f
    var brushColor = 0xFF000000.toInt()
    var brushOpacity = 1f

    /**
     * Sheet colour; setPaper forces it opaque.
     */
    var paperColor = 0xFFFFFFFF.toInt()
    var paperVisible = true

    /**
     * Layer stack, bottom first. Drawing walks it in order and treats each run of clipping layers
     * as clipped to the layer before them.
     */
    private val layers = ArrayList<Layer>()
    /**
     * Next free layer id; ids are never reused within a document.
     */
    private var nextId = 1
    /**
     * Counter for default layer names; newLayer takes and increments it, and rasterSelectionOp and
     * editSelectedContent read back the value it just used.
     */
    private var nameCounter = 1
    /**
     * The first layer is created and added here, so the stack is never empty; this relies on
     * layers being declared above.
     */
    private var active: Layer = newLayer().also { layers.add(it) }
    /**
     * Applied commands, oldest first; the last element is undone next.
     */
    private val undoStack = ArrayList<Command>()
    /**
     * Undone commands; the last element is redone next. commit clears it, so a new edit drops any
     * undone branch.
     */
    private val redoStack = ArrayList<Command>()
    /**
     * Label for the next commit. Each operation sets it before calling perform or commit, and
     * commit stamps it on the command.
     */
    private var opLabel = ""
    /**
     * Replay speed multiplier; the tick clamps it to 0.25..32.
     */
    var replaySpeed = 1f

    /** Replays redo history one command per phase; a stroke command is first drawn out over its
     *  recorded duration before it is applied. */
    private val replayTick = object : Runnable {
        // Runs every 16 ms while replaying. Each phase either draws the pending stroke a little
        // further or, when that is done or the command is no stroke, redoes one command.
        override fun run() {
            if (!replaying) return
            // Replay ends once the applied-command count reaches replayEnd.
            if (undoStack.size >= replayEnd) { stopReplay(); return }
            val command = redoStack.lastOrNull()
            // No command left to redo; replayEnd drops to the current position so that progress
            // reads complete.
            if (command == null) {
                replayEnd = undoStack.size
                stopReplay()
                return
            }
            val now = SystemClock.uptimeMillis()
            val speed = replaySpeed.coerceIn(0.25f, 32f)
            // Stroke and layer are attached only to vector stroke commands by endStroke; other
            // commands leave them null and are applied in one step.
            val stroke = command.stroke
            val layer = command.strokeLayer
            // A stroke is animated only in vector mode, with more than one point, and while its
            // layer is still in the stack; otherwise it appears at once.
            val animate = stroke != null && layer != null && !raster &&
                stroke.points.size > 1 && layers.contains(layer)
            // Nothing happens before replayPhaseAt, which is how the pause after each step is
            // kept.
            if (now >= replayPhaseAt) {
                var drawing = false
                if (animate) {
                    val points = stroke!!.points
                    val t0 = points.first().time
                    val span = (points.last().time - t0).toFloat()
                    // Use recorded timestamps only when the stroke has a meaningful duration.
                    val timed = span >= 40f
                    // Untimed strokes get 8 ms a point, e.g. 50 points → 400 ms. The result is
                    // clamped to 120..6000 ms and divided by speed, so 400 ms at speed 2 plays in
                    // 200 ms.
                    val duration = (if (timed) span else points.size * 8f).coerceIn(120f, 6000f) / speed
                    val progress = ((now - replayPhaseAt) / duration).coerceIn(0f, 1f)
                    if (progress < 1f) {
                        val n: Int
                        if (timed) {
                            // Counts the points whose recorded offset from the first is at most
                            // until; e.g. offsets 0, 30, 90 with until 50 give n = 2.
                            val until = progress * span
                            var i = 1
                            while (i < points.size && points[i].time - t0 <= until) i++
                            n = i
                        } else {
                            // Without usable timestamps, points are revealed in proportion to
                            // progress.
                            n = (progress * points.size).toInt()
                        }
                        // At least the first point is always shown, so a stroke never vanishes
                        // while it is being drawn.
                        showPartial(layer!!, stroke, n.coerceIn(1, points.size))
                        drawing = true
                    }
                }
                // Reached when the stroke has fully drawn or the command is not animated: the
                // command is redone for real and the partial overlay removed.
                if (!drawing) {
                    clearPartial()
                    stepHistoryTo(undoStack.size + 1)
                    // stepHistoryTo may queue background rebuilds; flushing makes the redone step
                    // visible in this frame.
                    flushRebuild()
                    notifyChanged()
                    onReplayProgress?.invoke(undoStack.size, historyCount)
                    // Pause before the next phase: 180 ms after an animated stroke, 450 ms after
                    // anything else, both divided by speed.
                    replayPhaseAt = now + ((if (animate) 180L else 450L) / speed).toLong()
                }
            }
            if (undoStack.size >= replayEnd) { stopReplay(); return }
            // About one tick per display frame.
            postDelayed(this, 16L)
        }
    }

    /**
     * Thumbnail renders run one at a time on a daemon thread, so they queue up and never keep the
     * process alive.
     */
    private val thumbExec = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "thumb").apply { isDaemon = true }
    }

    /**
     * Simulation parameters shared by stamping, stepping and rendering of every wet layer.
     */
    val wetParams = WetParams()
    /**
     * Wet layers the engine steps. It is copy-on-write because the wet-sim thread iterates it
     * while the UI thread adds and removes layers.
     */
    private val wetRegistry = CopyOnWriteArrayList<Layer>()
    /**
     * Released by renderWetNow and stopEngine to wake an idle engine; the engine drains extra
     * permits after waking.
     */
    private val wake = Semaphore(0)
    /**
     * Counter for wet layer names; saved with the document.
     */
    private var wetCounter = 1
    /**
     * Bitmap filtering smooths the wet bitmap, which is stored at simulation resolution and scaled
     * up when drawn.
     */
    private val wetPaint = Paint().apply { isFilterBitmap = true }

    /** Turns accelerometer gravity into screen-space tilt for the current display rotation. */
    private val sensorListener = object : SensorEventListener {
        // Remaps the accelerometer's device x/y into screen directions for the current rotation,
        // then scales by 9.8 so that one g of gravity maps to ±1.
        override fun onSensorChanged(ev: SensorEvent) {
            val ax = ev.values[0]
            val ay = ev.values[1]
            val x: Float
            val y: Float
            // With no display, as before attachment, rotation 0 is assumed.
            when (display?.rotation ?: Surface.ROTATION_0) {
                Surface.ROTATION_90 -> { x = ay; y = ax }
                Surface.ROTATION_180 -> { x = ax; y = -ay }
                Surface.ROTATION_270 -> { x = -ay; y = -ax }
                else -> { x = -ax; y = ay }
            }
            // Clamped to -1..1 so that shaking cannot push the simulation harder than a full tilt.
            tiltX = (x / 9.8f).coerceIn(-1f, 1f)
            tiltY = (y / 9.8f).coerceIn(-1f, 1f)
        }

        // Accuracy changes are ignored; only the values are used.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Wet stamp mode of the current stroke: the brush's wet mode, or WetSim.MODE_ERASE when
     * erasing.
     */
    private var wetMode = 1
    private var wetBrush: Brush = Brush.ROUND
    /**
     * NaN until the first stamp of a wet stroke, which then starts a fresh interpolation instead
     * of joining the previous stroke.
     */
    private var wetLastX = Float.NaN
    /**
     * Per-channel absorbance of the brush colour from absorb, passed as pigment to each paint
     * stamp.
     */
    private val wetAbs = FloatArray(3)
    private val snapHolders = ArrayList<SnapHolder>()
    private val imagePaint = Paint().apply { isFilterBitmap = true; isAntiAlias = true }
    private val rasterPaint = Paint().apply { isFilterBitmap = true; isAntiAlias = true }
    /**
     * Animation settings; setAnimConfig clamps them before storing.
     */
    private var animCfg = AnimConfig()
    /**
     * Playback direction handed to and returned by Timeline.next each step.
     */
    private var playDir = 1
    /**
     * SRC_IN filters give onion-skin frames a flat tint while keeping their alpha; one colour for
     * earlier frames, another for later ones.
     */
    private val onionBeforeFilter = PorterDuffColorFilter(-45747, PorterDuff.Mode.SRC_IN)
    private val onionAfterFilter = PorterDuffColorFilter(-12723068, PorterDuff.Mode.SRC_IN)
    /**
     * Posted once per frame interval while playing.
     */
    private val playRunnable = Runnable { stepPlayback() }
    /**
     * Active tool. Only setTool changes it, committing or starting a transform on the way.
     */
    var tool = Tool.NONE
        private set
    /**
     * Changing the shape drops any half-drawn selection draft.
     */
    var selShape = SelShape.LASSO
        set(v) { field = v; resetDraft(); notifyChanged() }
    /**
     * How the next selection combines with the current one; applySelection resets it to REPLACE
     * after each use.
     */
    var selOp = SelOp.REPLACE
        set(v) { field = v; notifyChanged() }
    /**
     * Document-space points as flat x, y pairs: the lasso being drawn and the polygon vertices
     * placed so far.
     */
    private val lassoPts = ArrayList<Float>()
    private val polyPts = ArrayList<Float>()
    /**
     * Pointer id owning the current tool gesture, -1 when none; other pointers cannot drive the
     * tool.
     */
    private var toolPointer = -1
    /**
     * Overlay paints; stroke widths are set at draw time from screen density.
     */
    private val antWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val antDark = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -14671840 }
    private val boxLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -11688961 }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val handleLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -11688961 }
    private val rotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = -11688961 }
    /**
     * Shared scratch path for overlays; each user resets it first.
     */
    private val scratchPath = Path()
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xCCFFC247.toInt()
    }
    /**
     * Densified, pressure-adjusted points of the stroke under reform, with their running arc
     * lengths in rfCum.
     */
    private var rfBase: List<StrokePoint> = emptyList()
    private var rfCum = FloatArray(0)
    /**
     * Pressure used for points added in the end modes; rfDown takes it from a point about reach in
     * from the grabbed end.
     */
    private var rfPRef = 1f
    /**
     * End-mode working points, ordered so that the grabbed end is last; rfMove trims and extends
     * this list as the pen moves.
     */
    private val rfWork = ArrayList<StrokePoint>()
    private val rfRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -11688961 }
    private val rfHi = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = -11688961
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val rfPath = Path()
    /**
     * One-pixel target for the eyedropper; pickAt renders the full view into it offset to the
     * touch point.
     */
    private val sampleBmp: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private val sampleCanvas = Canvas(sampleBmp)
    private val pickFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pickRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val pickShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 1711276032 }
    /**
     * Untransformed content bounds of the transform layer as left, top, right, bottom in document
     * units.
     */
    private var tfBounds = FloatArray(4)
    /**
     * Live transform tfM and its value at the start of the current drag; a drag always recomputes
     * from tfStartM so that errors do not build up.
     */
    private var tfM: Affine = Affine.IDENTITY
    private var tfStartM: Affine = Affine.IDENTITY
    /**
     * Grabbed transform handle: -1 none, 0..7 box handles clockwise from top-left, 8 rotate, 9
     * move.
     */
    private var tfHandle = -1
    /**
     * Document point where the current transform drag began.
     */
    private var tfDown = FloatArray(2)
    var tfMagnet = true                    // mıknatıs: öteleme 45° yönlere, döndürme 15° adımlara yapışır (UI)
        set(v) { field = v; notifyChanged() }
    /**
     * Guide state: NaN for none, positive infinity when a rotation snapped, otherwise the snapped
     * move direction in screen radians.
     */
    private var tfGuide = Float.NaN
    /**
     * Document-to-screen transform; gestures and fitToView change it.
     */
    private val viewMatrix = Matrix()
    /**
     * View transform the layer caches were rasterized at; onDraw bridges any difference with
     * delta.
     */
    private val cacheMatrix = Matrix()
    /**
     * Scratch matrices reused on the UI thread; inv is the inverse of viewMatrix and is refreshed
     * before point mapping.
     */
    private val tmp = Matrix()
    private val delta = Matrix()
    private val inv = Matrix()
    private val values = FloatArray(9)
    /**
     * Scratch point reused for mapping on the UI thread.
     */
    private val pt = FloatArray(2)
    private val paperPaint = Paint()
    private val gridPaint = Paint().apply { color = -14013910; strokeWidth = 1f }
    private val layerPaint = Paint()
    /**
     * SRC_ATOP paints a clipped layer only where the layers beneath it in the group already have
     * alpha.
     */
    private val clipPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    /**
     * Xfermodes cached per Porter-Duff mode so that drawGroup does not allocate one per frame.
     */
    private val xfermodes = HashMap<PorterDuff.Mode, PorterDuffXfermode>()

    /**
     * Scratch list of clipping layers that follow the base being drawn in onDraw.
     */
    private val group = ArrayList<Layer>()
    /**
     * Single worker for background rebuilds; jobs run one at a time in submission order.
     */
    private val rebuildExec = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "rebuild").apply { isDaemon = true }
    }
    /**
     * Antialiasing and filtering for offscreen rebuilds and thumbnails.
     */
    private val rebuildPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Layers whose cache is stale and queued for a background rebuild; the set keeps insertion
     * order and holds each layer once.
     */
    private val pendingLayers = LinkedHashSet<Layer>()
    /**
     * Three band workers; renderBands runs a fourth band on the calling thread.
     */
    private val bandExec = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "rebuild-band").apply { isDaemon = true }
    }
    private val checkerPaint = Paint()
    /**
     * Pixel-art grid paint; one-pixel lines at screen resolution.
     */
    private val pixelGridPaint = Paint().apply { color = 813727872; strokeWidth = 1f }
    /**
     * Reused endpoint buffer for drawPixelGrid, grown only when a denser grid needs more room.
     */
    private var gridPts = FloatArray(0)
    private val cachePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Pointer id of the stroke in progress, -1 when none; -1 is also
     * MotionEvent.INVALID_POINTER_ID, which the touch code compares against.
     */
    private var strokeId = -1
    /**
     * Layer the current stroke paints on; endStroke and cancelStroke act on it even if active
     * changes meanwhile.
     */
    private var strokeLayer: Layer = active
    /**
     * View matrix at gesture start; a two- or three-finger tap restores it so the tap does not
     * nudge the view.
     */
    private val gestureStartMatrix = Matrix()
    private var longPressPick = true
    /**
     * Main-thread handler for the long-press timer.
     */
    private val lpHandler = Handler(Looper.getMainLooper())
    /**
     * Pointer id the long-press timer is armed for, -1 when disarmed.
     */
    private var lpId = -1
    /**
     * Finger running a hold-to-pick, or INVALID_POINTER_ID; while set, all touch events go to the
     * picker.
     */
    private var holdPick = -1
    private val lpRun = Runnable { fireLongPress() }
    /**
     * Pointer id of the last single-pointer down, which becomes holdPick when a finger long press
     * fires.
     */
    private var lpIdSaved = -1
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        colorFilter = PorterDuffColorFilter(-53881, PorterDuff.Mode.SRC_IN)
    }
    private val flashRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -53881 }
    private val peekPt = FloatArray(2)
    private val peekInv = Matrix()
    /**
     * Minimum number of new segments before a non-direct stroke is drawn in a chunk to its cache
     * or live buffer.
     */
    private val LIVE_CHUNK = 40


    /**
     * Merges the layers with the given ids into the lowest of them as one undo step. Vector-only
     * layers are joined as stroke lists; any other mix is flattened into one document-size bitmap.
     * Wet or locked layers, or fewer than two ids, stop it with a notice.
     */
    fun mergeLayers(ids: Collection<Int>) {
        opLabel = "Katmanları birleştir"
        // Filtering layers keeps stacking order, so origs.first() is the lowest layer and becomes
        // the base.
        val origs = layers.filter { it.id in ids }
        if (origs.size < 2) { notice("Birleştirmek için en az 2 katman seç"); return }
        if (origs.any { it.wet != null }) { notice("Suluboya katmanları birleştirilemez"); return }
        if (origs.any { it.locked }) { notice("Kilitli katman birleştirilemez"); return }
        // Playback, a pending transform and queued rebuilds are finished or dropped first so that
        // the layer list and caches are stable.
        if (animPlaying) stopPlayback()
        if (tool == Tool.TRANSFORM) setTool(Tool.NONE)
        flushRebuild(); cancelRebuild()
        val base = origs.first()
        val rest = origs.drop(1)
        // Indices of the removed layers before the merge, in ascending order, for undo to put them
        // back.
        val restIdx = rest.map { it to layers.indexOf(it) }
        val keepActive = active
        // Base layer state from before the merge, restored by undo.
        val bStrokes = ArrayList(base.strokes)
        val bImg = base.image; val bImgName = base.imageName; val bImgMat = Matrix(base.imageMatrix)
        val bOp = base.opacity; val bBlend = base.blend; val bDirty = base.rasterDirty
        // Tüm katmanlar görünür, normal karışımlı, tam opak ve bitmap'siz ise ve kırpma,
        // silgi ya da alfa kilidi yoksa vektör olarak birleşir; aksi halde bitmap'e çizilir.
        val vectorOk = !raster && origs.all { l ->
            l.visible && l.image == null && l.blend == LayerBlend.NORMAL && l.opacity >= 1f
        } && rest.all { !it.clipping && it.strokes.none { s -> s.eraser || s.alphaLock } }

        val uStrokes = ArrayList<Stroke>()
        var uBmp: Bitmap? = null; var uName: String? = null
        if (vectorOk) {
            for (l in origs) uStrokes.addAll(l.strokes)
        } else {
            // Flattening renders every merged layer through the same compositing as drawGroup into
            // one bitmap in document space.
            val bmp = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp); c.clipRect(docRect)
            // Kırpma grupları: taban katman kendi katmanına çizilir, ardından gelen
            // kırpılan katmanlar SRC_ATOP ile onun üstüne çizilir.
            var ii = 0
            // Each layer starts a group, and the clipping layers right after it join that group
            // before the next one starts.
            while (ii < origs.size) {
                val b = origs[ii]; ii++
                val clips = ArrayList<Layer>()
                while (ii < origs.size && origs[ii].clipping) { clips.add(origs[ii]); ii++ }
                // A hidden base is skipped together with its clipped layers, which have already
                // been consumed.
                if (!b.visible) continue
                val bp = android.graphics.Paint().apply {
                    alpha = (b.opacity * 255f).toInt().coerceIn(0, 255)
                    xfermode = b.blend.mode?.let { android.graphics.PorterDuffXfermode(it) }
                    // Matches drawGroup: BlendMode.MULTIPLY from API 29 keeps the pixels below
                    // where the layer is empty.
                    if (b.blend == LayerBlend.MULTIPLY && Build.VERSION.SDK_INT >= 29) blendMode = BlendMode.MULTIPLY
                }
                // The saved layer takes the base's opacity and blend mode when it is restored.
                val sc = c.saveLayer(null, bp); drawLayerDoc(c, b)
                for (cl in clips) if (cl.visible) {
                    val cp = android.graphics.Paint().apply {
                        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP)
                        alpha = (cl.opacity * 255f).toInt().coerceIn(0, 255)
                    }
                    val cc = c.saveLayer(null, cp); drawLayerDoc(c, cl); c.restoreToCount(cc)
                }
                c.restoreToCount(sc)
            }
            // The flattened bitmap gets a new file name so that it is saved as a new image.
            uBmp = bmp; uName = newRasterName(base.id)
        }

        // Undo: restores the base, reinserts the others at their old indices in ascending order
        // and rebuilds all caches touched.
        fun restoreMerged() {
            base.strokes.clear(); base.strokes.addAll(bStrokes)
            base.image = bImg; base.imageName = bImgName
            base.imageMatrix.set(bImgMat); base.opacity = bOp; base.blend = bBlend
            base.rasterDirty = bDirty
            base.rev++
            for ((l, idx) in restIdx) layers.add(idx.coerceAtMost(layers.size), l)
            for (l in rest) rebuildLayer(l)
            rebuildLayer(base)
            active = if (layers.contains(keepActive)) keepActive else base
        }
        // Redo: gives the base the merged content with normal blend at full opacity, and removes
        // the other layers.
        fun applyMerge() {
            base.strokes.clear()
            base.strokes.addAll(uStrokes)
            base.image = uBmp; base.imageName = uName; base.imageMatrix.reset()
            // Only a flattened merge marks the base dirty, so that captureDoc copies and renames
            // its new bitmap.
            if (uBmp != null) base.rasterDirty = true
            base.opacity = 1f; base.blend = LayerBlend.NORMAL; base.rev++
            layers.removeAll(rest.toSet()); active = base; rebuildLayer(base)
        }
        perform(undo = ::restoreMerged, redo = ::applyMerge)
    }

    /**
     * Empties one layer as one undo step. Wet layers are cleared through the simulation, raster
     * layers by clearing their bitmap, vector layers by dropping their strokes. A layer with
     * nothing to clear adds no history entry.
     */
    fun clearLayer(id: Int) {
        opLabel = "Katmanı temizle"
        val l = find(id) ?: return
        if (l.locked) { notice("Katman kilitli"); return }
        val wet = l.wet
        if (wet != null) {
            // Snapshot under the simulation lock because the wet-sim thread may be stepping it.
            val before = synchronized(wet) { wet.snapshot() }
            perform(redo = {
                synchronized(wet) { wet.clear() }; l.rev++; renderWetNow(l)
            }, undo = { restoreWet(l, before) })
            return
        }
        if (raster) {
            if (l.image == null) return
            // rasterOp has already cleared the pixels; commit only records the patch pair it
            // returns.
            commit(rasterOp(l, docIntRect()) { c -> c.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR) })
        } else {
            if (l.strokes.isEmpty()) return
            // Copy of the stroke list, put back on undo.
            val snapshot = ArrayList(l.strokes)
            perform(
                redo = { l.strokes.clear(); l.rev++; rebuildLayer(l) },
                undo = { l.strokes.addAll(snapshot); l.rev++; rebuildLayer(l) }
            )
        }
    }

    /**
     * Clears every unlocked layer as a single undo step, split into raster and vector documents.
     * Wet layers in either mode are cleared through their simulation.
     */
    fun clearAll() {
        opLabel = "Hepsini temizle"
        if (raster) {
            // rasterOp runs inside map, so each bitmap is cleared right here as its command is
            // built.
            val cmds = layers.filter { !it.locked && it.wet == null && it.image != null }.map { l ->
                rasterOp(l, docIntRect()) { c -> c.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR) }
            }
            val wetSnaps = layers.filter { !it.locked && it.wet != null }.map { l ->
                val wm = l.wet!!; val snap = synchronized(wm) { wm.snapshot() }; l to snap
            }
            // Wet layers are cleared only now; with neither raster images nor wet layers to touch
            // there is no history entry.
            if (cmds.isNotEmpty() || wetSnaps.isNotEmpty()) {
                wetSnaps.forEach { (l, _) ->
                    val wm = l.wet!!; synchronized(wm) { wm.clear() }; l.rev++; renderWetNow(l)
                }
                // The byte count covers only the raster patches; the wet snapshots are not
                // counted.
                commit(Command(undo = {
                    cmds.forEach { it.undo() }; wetSnaps.forEach { (l, s) -> restoreWet(l, s) }
                }, redo = {
                    cmds.forEach { it.redo() }
                    wetSnaps.forEach { (l, _) -> val wm = l.wet!!; synchronized(wm) { wm.clear() }; l.rev++; renderWetNow(l) }
                }, bytes = cmds.sumOf { it.bytes }))
            }
            return
        }
        // Pairs each unlocked vector layer with a copy of its strokes, for undo.
        val per = layers.filter { !it.locked && it.wet == null }.map { it to ArrayList(it.strokes) }
        val wetSnaps = layers.filter { !it.locked && it.wet != null }.map { l ->
            val wm = l.wet!!; val snap = synchronized(wm) { wm.snapshot() }; l to snap
        }
        // Nothing to clear: no history entry.
        if (per.all { it.second.isEmpty() } && wetSnaps.isEmpty()) return
        perform(
            redo = {
                per.forEach { (l, _) -> l.strokes.clear(); l.rev++; rebuildLayer(l) }
                wetSnaps.forEach { (l, _) -> val wm = l.wet!!; synchronized(wm) { wm.clear() }; l.rev++; renderWetNow(l) }
            },
            undo = {
                per.forEach { (l, s) -> l.strokes.clear(); l.strokes.addAll(s); l.rev++; rebuildLayer(l) }
                wetSnaps.forEach { (l, s) -> restoreWet(l, s) }
            }
        )
    }

    /**
     * Fills a whole layer with one opaque colour as a full-document fill mask; with alpha lock on,
     * the fill uses ATOP and so only covers pixels that already have paint.
     */
    fun fillLayer(id: Int, argb: Int) {
        opLabel = "Katmanı doldur"
        val l = find(id) ?: return
        if (l.locked) { notice("Katman kilitli"); return }
        val mode = if (l.alphaLock) FillMode.ATOP else FillMode.OVER
        // The fill colour is forced opaque, whatever alpha was passed.
        val al = (argb or 0xFF000000.toInt())
        val fill = Stroke(al, 0f, false, 1f,
            fill = FillMask(al, Filler.fullShape(docW.toInt(), docH.toInt()), mode))
        if (raster) {
            commit(rasterOp(l, docIntRect()) { c -> StrokeRenderer.drawElement(c, fill, docRect) })
            onColorUsed?.invoke(al)
        } else {
            // Undo removes the same Stroke instance that redo added.
            perform(
                undo = { l.strokes.remove(fill); l.rev++; rebuildLayer(l) },
                redo = { l.strokes.add(fill); l.rev++; rebuildLayer(l) }
            )
            onColorUsed?.invoke(al)
        }
    }

    // ---- layer ops ----
    fun renameLayer(id: Int, name: String) {
        // A blank name leaves the old one. Like the other property setters below, this is not
        // recorded in history.
        find(id)?.let { it.name = name.ifBlank { it.name }; notifyChanged() }
    }
    fun setLayerVisible(id: Int, v: Boolean) { find(id)?.let { it.visible = v; notifyChanged() } }
    /**
     * Opacity is applied when layers are composited, so it takes effect without rebuilding the
     * cache.
     */
    fun setLayerOpacity(id: Int, v: Float) { find(id)?.let { it.opacity = v.coerceIn(0f, 1f); notifyChanged() } }
    fun setLayerBlend(id: Int, b: LayerBlend) { find(id)?.let { it.blend = b; notifyChanged() } }
    fun setLayerLocked(id: Int, v: Boolean) { find(id)?.let { it.locked = v; notifyChanged() } }
    fun setAlphaLock(id: Int, v: Boolean) { find(id)?.let { it.alphaLock = v; notifyChanged() } }

    /**
     * Shows or hides every layer in ids at once; unknown ids are ignored.
     */
    fun setLayersVisible(ids: Collection<Int>, v: Boolean) {
        layers.filter { it.id in ids }.forEach { it.visible = v }; notifyChanged()
    }

    /**
     * Plain snapshot of each layer for the layer panel, bottom first.
     */
    fun layerInfos(): List<LayerInfo> = layers.map {
        LayerInfo(it.id, it.name, it.visible, it.opacity, it.blend, it.rev, it.locked, it.alphaLock,
            it.clipping, it.wet != null, it.image != null, it.role, it.hold)
    }

    val activeLayerId get() = active.id

    /**
     * Stops playback first, then syncs the animation bitmaps, since the set of cached layers
     * depends on which layer is active.
     */
    fun selectLayer(id: Int) {
        val l = find(id) ?: return
        if (animPlaying) stopPlayback()
        active = l
        syncAnimBitmaps(); notifyChanged()
    }

    /**
     * The new layer sits right above the active one and becomes active.
     */
    fun addLayer() { opLabel = "Katman ekle"; insertAbove(active) { newLayer() } }

    /** New layer above the active one holding [bmp] centred in the document, scaled down to fit
     *  (in raster mode baked into a document-size bitmap). */
    fun addImageLayer(bmp: Bitmap) {
        // Example: a 4096×3072 image into a 2048×1536 document gets s = 0.5; smaller images keep s
        // = 1.
        opLabel = "Görsel ekle"
        val s = min(docW / bmp.width, docH / bmp.height).coerceAtMost(1f)
        // Centres the scaled image; e.g. a 1000×500 image at s = 1 in a 2048×1536 document is
        // moved by (524, 518).
        val m = Matrix().apply { setScale(s, s); postTranslate((docW - bmp.width * s) / 2f, (docH - bmp.height * s) / 2f) }
        insertAbove(active) {
            newLayer().apply {
                // Raster mode draws the image once into a document-size bitmap and keeps only
                // that.
                if (raster) { Canvas(ensureRaster(this)).drawBitmap(bmp, m, rasterPaint); rasterDirty = true }
                else { image = bmp; imageName = newRasterName(id); imageMatrix.set(m) }
            }
        }
    }

    /**
     * Copies a layer right above itself as one undo step; there may be no more than two wet
     * layers.
     */
    fun duplicateLayer(id: Int) {
        opLabel = "Katmanı çoğalt"
        val src = find(id) ?: return
        if (src.wet != null && layers.count { it.wet != null } >= 2) { notice("En fazla 2 suluboya katmanı"); return }
        insertAbove(src) {
            // The copy gets a new id but shares the Stroke objects; only the list holding them is
            // new.
            Layer(nextId++, "${src.name} kopya").apply {
                visible = src.visible; opacity = src.opacity; locked = src.locked; alphaLock = src.alphaLock
                clipping = src.clipping; role = src.role; hold = src.hold; strokes.addAll(src.strokes)
                imageMatrix.set(src.imageMatrix)
                // Raster edits change pixels in place, so the copy gets its own bitmap and file.
                src.image?.let { image = it.copy(Bitmap.Config.ARGB_8888, true); imageName = newRasterName(id); rasterDirty = true }
                // initWet gives the copy its own simulation, which then copies the source's state
                // under the source's lock.
                src.wet?.let { w -> initWet(this); synchronized(w) { wet!!.copyFrom(w) }; renderWetNow(this) }
                // Set after initWet, which forces MULTIPLY, so that the copy keeps the source's
                // blend mode.
                blend = src.blend
            }
        }
    }

    /** Puts the layer that [make] builds right above [at] and makes it active, as one undo step. */
    private fun insertAbove(at: Layer, make: () -> Layer) {
        // Checked before make runs, so no layer is built past the cap.
        if (layers.size >= maxLayers) { notice("En fazla $maxLayers katman"); return }
        if (animPlaying) stopPlayback()
        // make runs once here, so undo and redo reinsert the same layer instance; idx is fixed at
        // call time.
        val l = make(); val prev = active; val idx = layers.indexOf(at) + 1
        // Undo: removes the layer and falls back to the topmost layer if the previous active one
        // is gone.
        perform({
            layers.remove(l); wetRegistry.remove(l)
            active = if (layers.contains(prev)) prev else layers.last()
        }, {
            // addIfAbsent keeps the wet registry free of duplicates across undo and redo.
            layers.add(idx, l); if (l.wet != null) wetRegistry.addIfAbsent(l)
            active = l; rebuildLayer(l)
        })
    }

    /**
     * Deletes one layer through deleteLayers.
     */
    fun deleteLayer(id: Int) = deleteLayers(listOf(id))

    /** Removes the layers with [ids] as one undo step; at least one layer always stays. */
    fun deleteLayers(ids: Collection<Int>) {
        // The label is chosen from the number of ids requested.
        opLabel = if (ids.size > 1) "Katmanları sil" else "Katmanı sil"
        // The last remaining layer is never deleted.
        if (layers.size == 1) return notice("Son katman silinemez")
        // Deletes at most size - 1 layers: with all three of three layers selected, only the top
        // two go and the bottom one stays.
        val gone = layers.filter { it.id in ids }.takeLast(layers.size - 1)
        if (gone.isEmpty()) return
        if (animPlaying) stopPlayback()
        // Positions before removal, in ascending order, so that undo can reinsert each layer at
        // its old index.
        val at = gone.map { it to layers.indexOf(it) }
        val prev = active
        perform({
            // Ascending indices put every layer back at its old place.
            for ((l, i) in at) { layers.add(i, l); if (l.wet != null) wetRegistry.addIfAbsent(l); rebuildLayer(l) }
            active = prev
        }, {
            layers.removeAll(gone.toSet()); wetRegistry.removeAll(gone.toSet())
            // The layer under the lowest deleted one becomes active.
            if (active !in layers) active = layers[(at[0].second - 1).coerceIn(0, layers.size - 1)]
        })
    }

    /** Moves a layer [delta] places up (+) or down (−); index 0 is the bottom. */
    fun moveLayer(id: Int, delta: Int) {
        // Moves a layer as one undo step; undo moves it back to its original index.
        opLabel = "Katmanı taşı"
        val l = find(id) ?: return
        val from = layers.indexOf(l); val to = from + delta
        // Moving past the top or bottom is a no-op.
        if (to !in layers.indices) return
        perform({ layers.remove(l); layers.add(from, l) }, { layers.remove(l); layers.add(to, l) })
    }

    /**
     * Merges a layer with the one right below it; the bottom layer has nothing below and is left
     * alone.
     */
    fun mergeDown(id: Int) {
        val i = layers.indexOfFirst { it.id == id }
        if (i > 0) mergeLayers(listOf(layers[i - 1].id, id))
    }

    /**
     * Linear search by id; null for unknown ids.
     */
    private fun find(id: Int): Layer? = layers.firstOrNull { it.id == id }

    /**
     * Uses and advances both the id and the name counter.
     */
    private fun newLayer() = Layer(nextId++, "Katman ${nameCounter++}")

    /**
     * Redraws and tells the host; most state changes end here.
     */
    private fun notifyChanged() { invalidate(); onChanged?.invoke() }

    /** Draws [l]'s image and strokes in document space; strokes outside [cull] are skipped. */
    private fun drawLayerDoc(c: Canvas, l: Layer, cull: RectF? = null) {
        // The image goes first, so strokes paint over it.
        l.image?.let { c.drawBitmap(it, l.imageMatrix, imagePaint) }
        // Fill strokes are never culled, only other strokes whose bounds miss cull.
        for (s in l.strokes) if (cull == null || s.fill != null || s.intersects(cull)) StrokeRenderer.drawElement(c, s, docRect)
    }

    /**
     * A copy of the document for saving and export that worker threads may read. A raster layer
     * painted since the last capture is copied under a new image name, so ProjectIO writes it
     * again; a wet layer carries its display bitmap for Flatten.
     */
    fun captureDoc(): DocData {
        // Runs on the UI thread. A dirty raster bitmap is copied so that a background writer sees
        // fixed pixels, and the dirty flag is then cleared.
        val lds = layers.map { l ->
            val wet = l.wet?.let { sim ->
                synchronized(sim) { WetPack(sim.w, sim.h, sim.snapshot(), l.wetBmp?.get(l.wetFront)?.copy(Bitmap.Config.ARGB_8888, false)) }
            }
            // A clean image is passed as the live bitmap instead of a copy.
            val img = if (l.rasterDirty) l.image?.copy(Bitmap.Config.ARGB_8888, false) else l.image
            if (l.rasterDirty && img != null) l.imageName = newRasterName(l.id)
            l.rasterDirty = false
            // The stroke list is copied; the Stroke objects themselves are shared.
            LayerData(l.id, l.name, l.visible, l.opacity, l.blend, l.locked, l.alphaLock, l.clipping,
                ArrayList(l.strokes), wet, img, l.imageName,
                img?.let { FloatArray(9).also { v -> l.imageMatrix.getValues(v) } }, l.role, l.hold)
        }
        // The active layer is saved as its index in the stack.
        return DocData(docW.toInt(), docH.toInt(), paperColor, paperVisible, lds, layers.indexOf(active),
            nameCounter, wetCounter, animCfg, pixelCell, raster)
    }

    // ---- history ----
    val canUndo get() = undoStack.isNotEmpty()
    /**
     * Number of commands that can be redone.
     */
    val canRedo get() = redoStack.isNotEmpty()
    /**
     * Current history position, i.e. the number of applied commands.
     */
    val historyPos get() = undoStack.size
    val historyCount get() = undoStack.size + redoStack.size
    /** Labels of the applied steps, oldest first, then of the undone ones. */
    fun historyLabels(): List<String> = undoStack.map { it.label } + redoStack.asReversed().map { it.label }
    /**
     * At position 0 this asks for -1, and stepHistoryTo stops as soon as the undo stack is empty.
     */
    fun undo() = jumpToHistory(undoStack.size - 1)
    /**
     * At the newest step, stepHistoryTo stops because nothing is left to redo.
     */
    fun redo() = jumpToHistory(undoStack.size + 1)
    /**
     * Flushing before makes commands act on current caches; flushing after shows rebuilds they
     * queued.
     */
    fun jumpToHistory(n: Int) { flushRebuild(); stepHistoryTo(n); flushRebuild(); notifyChanged() }

    /** Runs [redo] now and records the pair as one undo step. */
    private fun perform(undo: () -> Unit, redo: () -> Unit) { redo(); commit(Command(undo, redo)) }

    /** Records a command that is already applied, under [opLabel]. Past [UNDO_BYTES_LIMIT] bytes
     *  the oldest steps are dropped; the newest always stays. */
    private fun commit(cmd: Command) {
        // Each command keeps the label set by the operation that created it.
        cmd.label = opLabel
        // A new edit throws away every undone step.
        undoStack.add(cmd); redoStack.clear()
        // Commands without a byte count add nothing here. E.g. with a limit of 120, sizes 100, 50,
        // 30 drop the oldest and leave 80.
        var bytes = undoStack.sumOf { it.bytes }
        while (bytes > UNDO_BYTES_LIMIT && undoStack.size > 1) bytes -= undoStack.removeAt(0).bytes
        notifyChanged()
    }

    /** Undoes or redoes one command at a time until [n] commands are applied. */
    private fun stepHistoryTo(n: Int) {
        // Undoes from the top while more than n are applied, moving each command to the redo
        // stack.
        while (undoStack.size > n && undoStack.isNotEmpty()) undoStack.removeAt(undoStack.size - 1).let { it.undo(); redoStack.add(it) }
        // Redoes while fewer than n are applied and the redo stack is not empty, so n past the end
        // simply stops there.
        while (undoStack.size < n && redoStack.isNotEmpty()) redoStack.removeAt(redoStack.size - 1).let { it.redo(); undoStack.add(it) }
    }

    /** Replays the history from the start up to the current step, or all of it from step 0. */
    fun startReplay() {
        // Does nothing while already replaying or with no history.
        if (replaying || historyCount == 0) return
        setTool(Tool.NONE); stopPlayback()
        // Replays up to the current position, or the whole history when everything is undone.
        replayEnd = if (undoStack.isEmpty()) historyCount else undoStack.size
        // Rewinds to an empty history; replayTick then redoes step by step from here.
        jumpToHistory(0)
        replaying = true; replayPhaseAt = SystemClock.uptimeMillis()
        notifyChanged()
        // The first tick runs at once, since replayPhaseAt is set to now.
        post(replayTick)
    }

    /**
     * Stops where replay reached; the history stays at that position and is not restored.
     */
    fun stopReplay() { replaying = false; removeCallbacks(replayTick); clearPartial(); notifyChanged() }

    /**
     * Marks a stroke to be drawn partially over its layer up to n points.
     */
    private fun showPartial(l: Layer, s: Stroke, n: Int) { replayPartialLayer = l; replayPartial = s; replayPartialN = n; invalidate() }

    private fun clearPartial() { replayPartial = null; replayPartialLayer = null; invalidate() }

    // ---- watercolour stroke ----
    private fun restoreWet(l: Layer, snap: WetSnapshot) {
        // Nothing happens if the layer is no longer wet.
        val sim = l.wet ?: return
        synchronized(sim) { sim.restore(snap) }
        // rev changes so that thumbnails and saves see the new state.
        l.rev++; renderWetNow(l)
    }

    /** A wet change already made, as one undo step; a snapshot holds 7 shorts a cell. */
    private fun commitWet(l: Layer, pre: WetSnapshot, post: WetSnapshot) =
        commit(Command({ restoreWet(l, pre) }, { restoreWet(l, post) }, 28L * (l.wet?.n ?: 0)))

    /**
     * Sets up a wet stroke: layer, brush, mode, snapshot for undo and the brush colour's
     * absorbance per channel.
     */
    private fun beginWetStroke(layer: Layer, brush: Brush, erasing: Boolean) {
        val sim = layer.wet ?: return
        wetLayerCur = layer; wetBrush = brush; wetLastX = Float.NaN
        // Erasing overrides the brush's own wet mode.
        wetMode = if (erasing) WetSim.MODE_ERASE else brush.wet
        // Taken before the first stamp; endWetStroke pairs it with the state after the stroke.
        wetPre = synchronized(sim) { sim.snapshot() }
        wetAbs[0] = absorb(Color.red(brushColor)); wetAbs[1] = absorb(Color.green(brushColor)); wetAbs[2] = absorb(Color.blue(brushColor))
    }

    /** Stamps the wet brush from the last point to screen point ([x], [y]), a third of its
     *  radius apart, in the simulation grid (a third of the document resolution). */
    private fun wetPoint(x: Float, y: Float, pressure: Float) {
        // Expects inv to be the current inverse of viewMatrix; beginStroke and addWetPoints invert
        // it before calling.
        val l = wetLayerCur ?: return
        val sim = l.wet ?: return
        pt[0] = x; pt[1] = y; inv.mapPoints(pt)
        // Finger strokes have no reliable pressure and use a fixed 0.7.
        val p = if (strokeByPen) pressure else 0.7f
        // Document pixels become simulation cells by dividing by WetSim.SCALE.
        val cx = pt[0] / WetSim.SCALE; val cy = pt[1] / WetSim.SCALE
        val first = wetLastX.isNaN()
        val x0 = if (first) cx else wetLastX; val y0 = if (first) cy else wetLastY; val p0 = if (first) p else wetLastP
        // Stamp radius in cells, at least one cell.
        val r = (StrokeRenderer.diameter(brushSize, p, wetBrush) / 2f / WetSim.SCALE).coerceAtLeast(1f)
        // One stamp per third of the radius; e.g. moving 10 cells with r = 6 gives a spacing of 2
        // and n = 6.
        val n = (hypot(cx - x0, cy - y0) / (r / 3f)).toInt() + 1
        // The whole run of stamps is made under one lock, so the engine never steps halfway along
        // a segment.
        synchronized(sim) {
            for (k in 1..n) {
                // Pressure is interpolated along the segment together with the position.
                val f = k.toFloat() / n; val pp = p0 + (p - p0) * f
                // Water and dryer brushes carry no pigment.
                sim.stamp(x0 + (cx - x0) * f, y0 + (cy - y0) * f, r, wetParams.wetness * wetBrush.wetWater * pp,
                    if (wetMode == WetSim.MODE_PAINT) wetAbs else null, wetParams.pigment * brushOpacity * pp, 0.15f, wetMode)
            }
        }
        // The end of this segment starts the next one.
        wetLastX = cx; wetLastY = cy; wetLastP = p
        // Shows the new stamps at once and wakes the engine to keep the paint flowing.
        renderWetNow(l)
    }

    /**
     * Stamps the historical samples first, then the current one, so fast strokes keep their shape.
     */
    private fun addWetPoints(e: MotionEvent, i: Int) {
        viewMatrix.invert(inv)
        for (h in 0 until e.historySize) wetPoint(e.getHistoricalX(i, h), e.getHistoricalY(i, h), e.getHistoricalPressure(i, h))
        wetPoint(e.getX(i), e.getY(i), e.getPressure(i))
    }

    /**
     * Ends the wet stroke and records it as one undo step from wetPre to the current state.
     */
    private fun endWetStroke() {
        val l = wetLayerCur ?: return
        val pre = wetPre
        val sim = l.wet
        wetLayerCur = null; wetPre = null; strokeId = -1
        // Without a before snapshot or a simulation nothing is recorded.
        if (pre == null || sim == null) return
        opLabel = "Suluboya darbesi"
        l.rev++
        commitWet(l, pre, synchronized(sim) { sim.snapshot() })
    }

    /**
     * Throws away the stroke by restoring the before snapshot; nothing goes into history.
     */
    private fun cancelWetStroke() {
        val l = wetLayerCur ?: return
        wetLayerCur = null; strokeId = -1
        wetPre?.let { restoreWet(l, it) }; wetPre = null
    }

    // ====================================================================================
    // Layer properties, paper
    // ====================================================================================

    fun setClipping(id: Int, v: Boolean) {
        // Clipping is not recorded in history.
        find(id)?.let { it.clipping = v; notifyChanged() }
    }

    /** Sheet colour / visibility. Not part of undo. */
    fun setPaper(color: Int, visible: Boolean) {
        // The sheet is always opaque.
        paperColor = color or 0xFF000000.toInt()
        paperVisible = visible
        notifyChanged()
    }

    // ----- layer thumbnails / export -------------------------------------------------------

    /**
     * Asynchronous layer thumbnail: wet layers resolve synchronously through [layerThumbnail];
     * the image and strokes of other layers are redrawn offscreen and the result is posted
     * back on the UI thread.
     */
    fun layerThumbnailAsync(id: Int, done: (Bitmap) -> Unit) {
        // Unknown ids produce no callback.
        val layer = find(id) ?: return
        // Wet layers are rendered synchronously, and the callback is called on this thread before
        // the method returns.
        if (layer.wet != null) {  // wet layers draw their front buffer synchronously
            done(layerThumbnail(id))
            return
        }
        // Thumbnail width is 160 px; a 2048×1536 document gives 160×120.
        val tw = 160
        val th = (tw * docH / docW).toInt().coerceAtLeast(1)
        // The worker reads copies of the stroke list and matrix taken here; the image is the same
        // bitmap reference.
        val strokes = ArrayList(layer.strokes)
        val image = layer.image
        val mtx = Matrix(layer.imageMatrix)
        val s = tw.toFloat() / docW
        val drawBounds = RectF(docRect)
        thumbExec.execute {
            val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
            try {
                val c = Canvas(bmp)
                c.scale(s, s)
                if (image != null) c.drawBitmap(image, mtx, rebuildPaint)
                for (st in strokes) {
                    StrokeRenderer.drawElement(c, st, drawBounds)
                }
            } catch (_: Throwable) { /* publish what we have */ }
            // The callback always runs on the UI thread.
            post { done(bmp) }
        }
    }

    /** Exportable bitmap of one layer (wet front buffer / image / vector), on doc paper. */
    fun layerToBitmap(id: Int, maxSide: Int = 2048): Bitmap? {
        // Renders one layer onto the sheet colour at up to maxSide pixels; returns null for an
        // unknown id or when a bitmap cannot be allocated.
        val layer = find(id) ?: return null
        // Only scales down: a 4096×3072 document with maxSide 2048 gives s = 0.5 and a 2048×1536
        // result.
        val s = minOf(1f, maxSide.toFloat() / maxOf(docW, docH))
        val w = (docW * s).toInt().coerceAtLeast(1)
        val h = (docH * s).toInt().coerceAtLeast(1)
        // Allocation can fail for large documents; both bitmaps are allocated up front, and the
        // first is recycled if the second fails.
        val own = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) { return null }
        val out = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            own.recycle()
            return null
        }
        val c = Canvas(out)
        val wet = layer.wet
        val bmps = layer.wetBmp
        // A wet layer's front buffer is stretched from simulation resolution to the output size.
        if (wet != null && bmps != null) {
            c.drawBitmap(
                bmps[layer.wetFront], null, Rect(0, 0, w, h), null
            )
        } else {
            c.scale(s, s)
            c.clipRect(docRect)
            drawLayerDoc(c, layer)
        }
        // Bake over the sheet colour.
        val sheet = Canvas(own)
        // A hidden sheet is baked as white.
        sheet.drawColor(if (paperVisible) paperColor else 0xFFFFFFFF.toInt())
        // Layer opacity is applied only here, when the layer is laid over the sheet.
        sheet.drawBitmap(out, 0f, 0f, Paint().apply {
            alpha = (layer.opacity * 255f).toInt().coerceIn(0, 255)
        })
        // The caller owns the returned bitmap.
        out.recycle()
        return own
    }

    /** Layer preview rasterized to the panel's thumbnail width (160 px). */
    fun layerThumbnail(id: Int): Bitmap {
        // Synchronous version of the panel thumbnail, 160 px wide.
        val tw = 160
        val th = (tw * docH / docW).toInt()
        val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        // An unknown id gives a blank bitmap.
        val layer = find(id) ?: return bmp
        val c = Canvas(bmp)
        val wet = layer.wet
        val bmps = layer.wetBmp
        if (wet != null && bmps != null) {
            // Wet layers are shown from their front buffer.
            c.drawBitmap(bmps[layer.wetFront], null, Rect(0, 0, tw, th), null)
        } else {
            val s = tw.toFloat() / docW
            c.scale(s, s)
            drawLayerDoc(c, layer)
        }
        return bmp
    }

    /**
     * Bucket fill at a screen point on the active layer. The flood fill runs on its own thread
     * over a snapshot of the layer, and the result is applied on the UI thread.
     */
    fun colorDrop(screenX: Float, screenY: Float, argb: Int) {
        val layer = active
        if (!layer.visible) { notice("Aktif katman gizli"); return }
        if (layer.locked) { notice("Katman kilitli"); return }
        viewMatrix.invert(inv)
        pt[0] = screenX; pt[1] = screenY
        inv.mapPoints(pt)
        // Document pixel under the drop, truncated toward zero.
        val x = pt[0].toInt(); val y = pt[1].toInt()
        val bw = docW.toInt(); val bh = docH.toInt()
        // A drop outside the page is refused with a notice.
        if (x < 0 || y < 0 || x >= bw || y >= bh) {
            notice("Damlayı kâğıdın üzerine bırak"); return
        }
        // Snapshot what the fill reads; the flood fill runs off the UI thread.
        val strokes = layer.strokes
        // The worker reads this snapshot of the strokes, not the live list.
        val snap = ArrayList(strokes)
        val image = layer.image
        val matrix = Matrix(layer.imageMatrix)
        val target = argb or 0xFF000000.toInt()
        val alphaLock = layer.alphaLock
        Thread {
            var recolor: Stroke? = null
            var fillResult: FillMask? = null
            var failed = false
            try {
                // Flattens the layer's strokes and image into a pixel array the size of the
                // document.
                val under = Filler.render(snap, bw, bh) {
                    if (image != null) it.drawBitmap(image, matrix, null)
                }
                // Colour of the flattened layer at the drop point; the array is row-major.
                val sampled = under[y * bw + x]
                // Topmost fill element whose shape covers the point.
                val hit = snap.asReversed().firstOrNull { st ->
                    st.fill?.shape?.contains(x, y) == true
                }
                // Dropping onto a fill of nearly the same colour recolours that fill instead of
                // adding a new one.
                if (hit != null && Filler.similar(sampled, hit.fill!!.color)) {
                    recolor = hit
                } else if (alphaLock && (sampled ushr 24) <= 40) {
                    failed = true  // alpha lock: a transparent pixel can't take paint
                } else {
                    val region = Filler.region(under, bw, bh, x, y, target, alphaLock)
                    fillResult = region
                    // Reading path builds the shape's path on this thread, so the UI thread does
                    // not have to.
                    region?.shape?.path  // build the path here, off the UI thread
                }
            } catch (e: Throwable) {
                failed = true
            }
            // The result is applied on the UI thread to the layer captured at the drop.
            post {
                val rec = recolor
                val fr = fillResult
                when {
                    rec != null -> applyRecolor(layer, rec, target)
                    fr != null -> applyFill(layer, fr, target)
                    failed -> notice("Alfa kilidi açıkken boş alan boyanamaz")
                    else -> notice("Boyanacak alan bulunamadı")
                }
            }
        }.start()
    }

    /** Commit a bucket fill as a shape-mask stroke with its own undo entry. */
    private fun applyFill(layer: Layer, mask: FillMask, color: Int) {
        // Records a bucket fill on the layer as its own undo step.
        opLabel = "Dolgu"
        // Pending rebuilds are applied first, so the direct draw below lands on the bitmap that
        // will stay.
        flushRebuild()
        val el = Stroke(color, 0f, false, 1f, mask)
        // Raster layers bake the fill inside its bounds through rasterOp.
        if (raster && layer.wet == null) {
            val b = StrokeRenderer.elementBounds(el, docRect)
            val rect = if (b != null) rectOf(b) else null
            if (rect != null) {
                commit(rasterOp(layer, rect) { c ->
                    StrokeRenderer.drawElement(c, el, docRect)
                })
            }
            onColorUsed?.invoke(color)
            return
        }
        // Vector path: the fill is added and drawn straight onto the cache; the command only
        // records what is already done.
        layer.strokes.add(el)
        layer.rev++
        canvasFor(layer)?.let { c ->
            c.save()
            c.concat(viewMatrix)
            c.clipRect(docRect)
            StrokeRenderer.drawElement(c, el, docRect)
            c.restore()
        }
        commit(Command({
            layer.strokes.remove(el); layer.rev++; rebuildLayer(layer)
        }, {
            layer.strokes.add(el); layer.rev++; rebuildLayer(layer)
        }))
        onColorUsed?.invoke(color)
    }

    /** Swap a fill stroke for one of [color] under a "Yeniden renklendir" history entry. */
    private fun applyRecolor(layer: Layer, old: Stroke, color: Int) {
        // Swaps a fill for a same-shape fill in the new colour, as one undo step.
        opLabel = "Yeniden renklendir"
        val idx = layer.strokes.indexOf(old)
        val om = old.fill
        // Nothing is recorded if the stroke is no longer there or already has this colour.
        if (om == null || idx < 0 || om.color == color) return
        val mask = FillMask(color, om.shape, om.mode)
        val el = Stroke(color, 0f, false, 1f, mask)
        perform({
            // Replaced in place by instance, so the stacking order stays as it was.
            val i = layer.strokes.indexOf(el)
            if (i >= 0) layer.strokes[i] = old
            layer.rev++; rebuildLayer(layer)
        }, {
            val i = layer.strokes.indexOf(old)
            if (i >= 0) layer.strokes[i] = el
            layer.rev++; rebuildLayer(layer)
        })
        onColorUsed?.invoke(color)
    }

    /** Short toast, at most one every 1.2 s. */
    private fun notice(msg: String) {
        // Messages inside 1200 ms of the last one are dropped, not queued.
        val now = System.currentTimeMillis()
        if (now - lastNotice < 1200) return
        lastNotice = now
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // ====================================================================================
    // Sensor + lifecycle
    // ====================================================================================

    private fun updateSensor() {
        // Unregistering first means repeated calls never register the listener twice.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.unregisterListener(sensorListener)
        // The accelerometer is only used while tilt flow is on and the view is attached.
        if (tiltFlow && isAttachedToWindow) {
            val a = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (a != null) sm.registerListener(sensorListener, a, SensorManager.SENSOR_DELAY_GAME)
        } else {
            // Zero tilt lets paint settle without any gravity pull.
            tiltX = 0f; tiltY = 0f
        }
    }

    /**
     * Starts tilt sensing and restarts the wet engine if wet layers exist.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateSensor()
        if (wetRegistry.isNotEmpty()) ensureEngine()
    }

    /**
     * Stops sensing, the engine and playback; the playback flag is cleared without syncing
     * bitmaps.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .unregisterListener(sensorListener)
        stopEngine()
        animPlaying = false
        removeCallbacks(playRunnable)
    }

    // ====================================================================================
    // Wet-paint engine + tiny math
    // ====================================================================================

    private fun ensureEngine() {
        // At most one engine thread, and only while attached.
        if (engine == null && isAttachedToWindow) {
            engine = WetEngine().apply { start() }
        }
    }

    /**
     * Stops the engine thread: releasing wake lets an idle engine see running == false at once,
     * and the thread then ends on its own.
     */
    private fun stopEngine() {
        engine?.running = false
        wake.release()
        engine = null
    }

    /** Turn [layer] into a wet layer: fresh sim sized to the document + its buffers. */
    private fun initWet(layer: Layer) {
        // A 2048×1536 document gives a 683×512 grid, since both sides round up.
        val scale = 3  // sim at a third of the document resolution
        val sim = WetSim(
            Math.ceil((docW / scale).toDouble()).toInt(),
            Math.ceil((docH / scale).toDouble()).toInt(),
        )
        // Pixel buffer shared by render and the wet bitmaps; one int per cell.
        val px = IntArray(sim.n)
        sim.render(px, wetParams)
        layer.wet = sim
        layer.wetPixels = px
        // Wet layers start in MULTIPLY blend.
        layer.blend = LayerBlend.MULTIPLY
        // Two bitmaps for double buffering; wetFront picks the one drawn, and renders go to the
        // other before it is flipped.
        layer.wetBmp = Array(2) { _ ->
            Bitmap.createBitmap(sim.w, sim.h, Bitmap.Config.ARGB_8888).also {
                it.setPixels(px, 0, sim.w, 0, 0, sim.w, sim.h)
            }
        }
        // Registering lets the engine step this layer; ensureEngine starts the engine when needed.
        wetRegistry.add(layer)
        ensureEngine()
    }

    /**
     * Renders the simulation into the back buffer now and flips it to the front, then redraws and
     * wakes the engine.
     */
    private fun renderWetNow(l: Layer) {
        val sim = l.wet ?: return
        val px = l.wetPixels ?: return
        val bmps = l.wetBmp ?: return
        // Under the lock, so that the engine cannot step or flip buffers at the same time.
        synchronized(sim) {
            sim.render(px, wetParams)
            val back = 1 - l.wetFront
            bmps[back].setPixels(px, 0, sim.w, 0, 0, sim.w, sim.h)
            l.wetFront = back
        }
        invalidate()
        wake.release()
    }

    // ----- per-layer wet actions (need a wet layer selected) --------------------------------

    fun addWetLayer() {
        // Adds a wet layer above the active one as one undo step, within the layer cap and the
        // two-wet-layer cap.
        opLabel = "Suluboya katmanı"
        if (layers.size >= maxLayers) { notice("En fazla $maxLayers katman"); return }
        // At most two wet layers.
        if (layers.count { it.wet != null } >= 2) {
            notice("En fazla 2 suluboya katmanı"); return
        }
        // The layer and its simulation are created once here; undo and redo move the same instance
        // in and out of the stack.
        val layer = Layer(nextId++, "Suluboya ${wetCounter++}")
        // initWet registers the layer in wetRegistry right away, before perform adds it to the
        // stack.
        initWet(layer)
        val above = layers.indexOf(active) + 1
        val prevActive = active
        perform({
            layers.remove(layer)
            active = if (layers.contains(prevActive)) prevActive else layers.last()
        }, {
            layers.add(above, layer)
            active = layer
        })
    }

    /** Dries the active wet layer. */
    fun dryActive() = wetOp { it.dryAll() }

    /** Re-wets the active wet layer. */
    fun rewetActive() = wetOp { it.wetAll(0.8f, 0.6f) }

    /**
     * Runs op on the active layer's simulation and records the state before and after as one undo
     * step.
     */
    private fun wetOp(op: (WetSim) -> Unit) {
        val layer = active
        val sim = layer.wet
        if (sim == null) { notice("Aktif katman suluboya katmanı değil"); return }
        // Snapshot, op and snapshot each take the lock in turn.
        val pre = synchronized(sim) { sim.snapshot() }
        synchronized(sim) { op(sim) }
        val post = synchronized(sim) { sim.snapshot() }
        layer.rev++
        commitWet(layer, pre, post)
        renderWetNow(layer)
    }

    /**
     * Draws the wet front buffer scaled from simulation cells to the page, clipped to it.
     */
    private fun drawWet(canvas: Canvas, l: Layer) {
        val sim = l.wet ?: return
        val bmps = l.wetBmp ?: return
        canvas.save()
        canvas.concat(viewMatrix)
        canvas.clipRect(docRect)
        // Scales cells to document pixels, e.g. 2048 / 683 ≈ 3 per cell.
        canvas.scale(docW / sim.w, docH / sim.h)
        canvas.drawBitmap(bmps[l.wetFront], 0f, 0f, wetPaint)
        canvas.restore()
    }

    /** Absorbance of a channel value: -ln(c / 255), with c / 255 floored at 0.04. */
    private fun absorb(c: Int): Float {
        // e.g. c = 255 gives 0, c = 128 about 0.69, c = 0 is floored at 0.04 and gives about 3.22.
        return -ln(max(c / 255f, 0.04f))
    }

    /** Kayıtlı belgeyi yükler: eski katmanlar bırakılır, geçmiş temizlenir. */
    fun applyDoc(d: DocData) {
        // Stops playback before the current layers are torn down.
        stopPlayback()
        animCfg = d.anim
        pixelCell = d.pixelCell
        raster = d.raster
        lastFrame = null
        setDocSize(d.docW, d.docH)
        // Clearing the registry first stops the engine stepping the old simulations.
        wetRegistry.clear()
        // Bumping the generation makes any rebuild in flight discard its results.
        cancelRebuild()
        // Frees the cache bitmaps of the layers being dropped.
        for (l in layers) {
            l.bitmap?.recycle(); l.bitmap = null; l.canvas = null
            l.spare?.recycle(); l.spare = null
        }
        layers.clear()
        undoStack.clear(); redoStack.clear()
        snapHolders.clear()
        paperColor = d.paperColor or 0xff000000.toInt()
        paperVisible = d.paperVisible
        nameCounter = d.nameCounter
        wetCounter = d.wetCounter
        // Ids continue above the highest saved id; ids 1, 4, 7 make the next new layer 8.
        nextId = (d.layers.maxOfOrNull { it.id } ?: 0) + 1
        for (ld in d.layers) {
            val l = Layer(ld.id, ld.name)
            l.visible = ld.visible
            l.opacity = ld.opacity
            l.blend = ld.blend
            l.locked = ld.locked
            l.alphaLock = ld.alphaLock
            l.clipping = ld.clipping
            l.role = ld.role
            l.hold = ld.hold
            l.strokes.addAll(ld.strokes)
            val m = ld.imageMatrix
            // A saved image without its matrix is not loaded.
            if (ld.image != null && m != null) {
                l.image = ld.image
                l.imageName = ld.imageName
                l.imageMatrix.setValues(m)
            }
            val wp = ld.wet
            if (wp != null) {
                // initWet sets MULTIPLY, so the saved blend mode is put back after it.
                initWet(l)
                val sim = l.wet!!
                // Boyut tutmuyorsa kayıtlı su durumu yüklenmez
                if (sim.w == wp.w && sim.h == wp.h) {
                    synchronized(sim) { sim.restore(wp.snap) }
                }
                l.blend = ld.blend
                renderWetNow(l)
            }
            layers.add(l)
        }
        // An empty document still gets one layer, so the stack is never empty.
        if (layers.isEmpty()) layers.add(newLayer())
        // A stored active index out of range is clamped.
        active = layers[d.activeIndex.coerceIn(0, layers.size - 1)]
        strokeLayer = active
        userMoved = false
        // Fits the new document to the view and rebuilds every cache at that view.
        fitToView()
        rebuildAll()
        notifyChanged()
    }

    // --- Katmanlar ---

    fun convertToRaster() {
        // One-way: flattens every vector layer into a document-size bitmap and turns raster mode
        // on.
        if (raster) return
        if (animPlaying) stopPlayback()
        if (tool == Tool.TRANSFORM) setTool(Tool.NONE)
        flushRebuild(); cancelRebuild()
        for (l in layers) {
            // Wet layers stay as they are.
            if (l.wet != null) continue
            // Empty layers get no bitmap; one is created later by ensureRaster when needed.
            if (l.strokes.isEmpty() && l.image == null) continue
            val bmp = android.graphics.Bitmap.createBitmap(
                docW.toInt(), docH.toInt(), android.graphics.Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            cv.clipRect(docRect)
            drawLayerDoc(cv, l)
            l.strokes.clear()
            l.image = bmp
            l.imageName = newRasterName(l.id)
            l.imageMatrix.reset()
            l.rasterDirty = true
            // rasterDirty and a new name make the next save write the new bitmap.
            l.rev++
        }
        raster = true
        undoStack.clear(); redoStack.clear()  // geçiş geri alınamaz
        rebuildAll()
        notifyChanged()
    }

    val animConfig: AnimConfig get() = animCfg

    /**
     * Clamps the settings to valid ranges, stops playback if animation is turned off, ends any
     * transform and syncs the caches.
     */
    fun setAnimConfig(c: AnimConfig) {
        // Değerleri geçerli aralıklara sınırla
        val cc = c.copy(
            fps = c.fps.coerceIn(1, 60),
            onionBefore = c.onionBefore.coerceIn(0, 5),
            onionAfter = c.onionAfter.coerceIn(0, 5),
            onionOpacity = c.onionOpacity.coerceIn(0.05f, 0.9f),
        )
        if (!cc.enabled) stopPlayback()
        animCfg = cc
        if (tool == Tool.TRANSFORM) setTool(Tool.NONE)
        syncAnimBitmaps()
        notifyChanged()
    }

    /** Sıraya göre kare katmanları. */
    private fun frameLayers(): List<Layer> = layers.filter { it.role == AnimRole.FRAME }

    /**
     * Ids of the frame layers, bottom to top.
     */
    fun frameIds(): List<Int> = frameLayers().map { it.id }

    /** Şu an panelde gösterilen karenin id'si (-1 yoksa). */
    fun currentFrameId(): Int = displayFrame()?.id ?: -1

    /** Gösterilen kare: oynatımda çalan kare; değilse etkin katman (kareyse),
     *  hâlâ geçerliyse son gösterilen kare, yoksa ilk kare. */
    private fun displayFrame(): Layer? {
        // During playback the playing frame wins.
        if (animPlaying) playLayer?.let { return it }
        // Side effect: an active frame is remembered as lastFrame.
        if (active.role == AnimRole.FRAME) { lastFrame = active; return active }
        val cand = lastFrame
        // The remembered frame counts only while it is still in the stack and still a frame.
        val valid = cand?.takeIf { it in layers && it.role == AnimRole.FRAME }
        return valid ?: frameLayers().firstOrNull()
    }

    /** Bellekte bitmap'i olması gereken katmanlar. */
    private fun animNeeded(): Set<Layer> {
        // The set of layers that need a cache bitmap in animation mode: every non-frame layer, the
        // active one, and the frames shown or about to be shown.
        val needed = HashSet<Layer>()
        // Kare olmayan katmanlar hep gerekli
        layers.filter { it.role != AnimRole.FRAME }.forEach { needed += it }
        needed += active
        val frames = frameLayers()
        // E.g. playing 20 frames from index 18 keeps frames 18, 19, 0 and 1, wrapping around.
        if (animPlaying) {
            // Uzun animasyonlarda yalnız çalan kare ve sonraki üç kare tutulur
            if (frames.size <= 16) needed.addAll(frames)
            else {
                val i = frames.indexOf(playLayer).coerceAtLeast(0)
                for (k in 0 until 4) needed += frames[(i + k) % frames.size]
            }
        } else {
            val cur = displayFrame()
            if (cur != null) {
                needed += cur
                val i = frames.indexOf(cur)
                // Onion neighbours on each side; getOrNull skips indices outside the frame list.
                for (k in 1..animCfg.onionBefore) frames.getOrNull(i - k)?.let { needed += it }
                for (k in 1..animCfg.onionAfter) frames.getOrNull(i + k)?.let { needed += it }
            }
        }
        return needed
    }

    /** Bu katmanın önbellek bitmap'i gerekli mi? */
    private fun bitmapWanted(l: Layer): Boolean =
        !animCfg.enabled || l in animNeeded()

    /**
     * Recycles a layer's cache and spare bitmaps.
     */
    private fun freeBitmap(l: Layer) {
        l.bitmap?.recycle(); l.bitmap = null; l.canvas = null
        l.spare?.recycle(); l.spare = null
    }

    /**
     * Frees caches that are no longer needed and rasterizes needed ones that are missing; does
     * nothing before the first layout.
     */
    private fun syncAnimBitmaps() {
        // No size yet, so nothing can be allocated.
        if (width <= 0 || height <= 0) return
        flushRebuild()
        // Görünüm matrisi değiştiyse hepsini yeniden inşa et
        if (cacheMatrix != viewMatrix) { rebuildAll(); return }
        // Animasyon kapalıysa tüm katmanlar gerekli
        val wanted = if (animCfg.enabled) animNeeded() else null
        for (l in layers) {
            if (l.wet != null) continue
            // Wet layers have no cache; unneeded layers lose theirs, needed layers without one are
            // rasterized now.
            if (wanted != null && l !in wanted) { if (l.bitmap != null) freeBitmap(l) }
            else if (l.bitmap == null) rebuildLayerNow(l)
        }
        invalidate()
    }

    /**
     * Document bounds in whole pixels.
     */
    private fun docIntRect(): Rect = Rect(0, 0, docW.toInt(), docH.toInt())

    /**
     * Rounds outward and clips to the page; e.g. (10.2, 3.7, 20.1, 8.0) becomes (10, 3, 21, 8).
     * Null when nothing of it falls on the page.
     */
    private fun rectOf(r: RectF): Rect? {
        val i = Rect(
            floor(r.left.toDouble()).toInt(), floor(r.top.toDouble()).toInt(),
            ceil(r.right.toDouble()).toInt(), ceil(r.bottom.toDouble()).toInt()
        )
        return if (i.intersect(docIntRect()) && i.width() > 0 && i.height() > 0) i else null
    }

    /**
     * Each call gives a different name, because nanoTime is part of it.
     */
    private fun newRasterName(layerId: Int): String =
        "img_${layerId}_${System.nanoTime()}.png"

    /** Katmanın ham görseli yoksa boş belge boyutlu şeffaf bitmap üretir. */
    private fun ensureRaster(l: Layer): Bitmap {
        // Creates the raster bitmap on first need, transparent, at document size and with an
        // identity matrix.
        l.image?.let { return it }
        val b = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
        l.image = b
        l.imageName = newRasterName(l.id)
        l.imageMatrix.reset()
        return b
    }

    /**
     * Copies rectangle r of src into a new bitmap of r's size.
     */
    private fun crop(src: Bitmap, r: Rect): Bitmap {
        val out = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, -r.left.toFloat(), -r.top.toFloat(), null)
        return out
    }

    /**
     * Pastes a patch back into the layer bitmap and rebuilds its cache.
     */
    private fun putPatch(l: Layer, r: Rect, patch: Bitmap) {
        val b = ensureRaster(l)
        val cv = Canvas(b)
        // The rectangle is cleared first, so transparent pixels in the patch replace paint instead
        // of blending over it.
        cv.save(); cv.clipRect(r); cv.drawColor(0, PorterDuff.Mode.CLEAR)
        cv.drawBitmap(patch, r.left.toFloat(), r.top.toFloat(), null); cv.restore()
        l.rev++; l.rasterDirty = true
        rebuildLayer(l)
    }

    /**
     * Ham bitmap üzerinde yerinde işlem için undo (yamalı — tüm kopya değil).
     * [rebuild]=false ise önbellek yeniden inşa edilmez.
     */
    private fun rasterOp(
        layer: Layer, r: Rect, rebuild: Boolean = true,
        mutate: (Canvas) -> Unit
    ): Command {
        // Patch-based undo for an in-place bitmap edit: the rectangle is saved before and after
        // mutate runs, and undo and redo paste those patches back.
        val bmp = ensureRaster(layer)
        val before = crop(bmp, r)
        val cv = Canvas(bmp)
        // mutate runs clipped to r, so the patches cover everything it can change.
        cv.save(); cv.clipRect(r); mutate(cv); cv.restore()
        val after = crop(bmp, r)
        layer.rev++; layer.rasterDirty = true
        if (rebuild) rebuildLayer(layer)
        // The command counts both patches; e.g. a 100×50 rectangle costs about 40,000 bytes.
        return Command(
            { putPatch(layer, r, before) }, { putPatch(layer, r, after) },
            before.allocationByteCount.toLong() + after.allocationByteCount
        )
    }

    /** Vektör şeridi ham görsele işle: yama yakala, elementi oraya çiz. */
    private fun bakeStroke(layer: Layer, s: Stroke): Command? {
        // Bakes a finished stroke into the layer bitmap. Null when it has no bounds or misses the
        // page.
        val b = StrokeRenderer.elementBounds(s, docRect) ?: return null
        val r = rectOf(b) ?: return null
        // No cache rebuild here; the caller updates the cache.
        return rasterOp(layer, r, rebuild = false) { cv ->
            StrokeRenderer.drawElement(cv, s, docRect)
        }
    }

    /** Alfa bbox (x1,y1,x2,y2); boşsa null. */
    private fun alphaBounds(bmp: Bitmap): FloatArray? {
        // Row by row, reading one row into a buffer; returns the tight box of nonzero alpha with
        // an exclusive right and bottom, or null when fully transparent.
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w)
        var x1 = w; var y1 = h; var x2 = -1; var y2 = -1
        for (y in 0 until h) {
            bmp.getPixels(px, 0, w, 0, y, w, 1)
            var fx = -1; var lx = -1
            for (x in 0 until w) if (px[x] ushr 24 != 0) { if (fx < 0) fx = x; lx = x }
            if (fx >= 0) {
                if (fx < x1) x1 = fx
                if (lx > x2) x2 = lx
                if (y < y1) y1 = y
                y2 = y
            }
        }
        if (x2 < 0) return null
        // Exclusive ends: a lone pixel at (5, 7) gives (5, 7, 6, 8).
        return floatArrayOf(x1.toFloat(), y1.toFloat(), (x2 + 1).toFloat(), (y2 + 1).toFloat())
    }

    // --- Seçim işlemleri (kopyala/kes/taşı/sil) ---

    private fun rasterSelectionOp(a: SelAction) {
        // Raster version of the selection actions: DELETE clears inside the contour; COPY, CUT and
        // MOVE put the selected pixels on a new layer right above.
        opLabel = "Seçim işlemi"
        val s = selection ?: return notice("Önce bir alan seç")
        val src = active
        if (src.locked) return notice("Katman kilitli")
        val img = src.image ?: return notice("Seçili alanda çizim yok")
        // runs() holds three values per run, which is why the count passed to contour is a third
        // of its size.
        val spans = s.runs()
        val contour = Filler.contour(spans, spans.size / 3)
        val bb = RectF().also { contour.computeBounds(it, true) }
        // A selection outside the page has nothing to act on.
        val bRect = rectOf(bb) ?: return notice("Seçili alanda çizim yok")
        if (a == SelAction.DELETE) {
            commit(rasterOp(src, bRect, rebuild = false) {
                it.clipPath(contour); it.drawColor(0, PorterDuff.Mode.CLEAR)
            })
            return
        }
        if (layers.size >= maxLayers) return notice("En fazla $maxLayers katman")
        // Kopya = seçili kısım; katmanın ham görseliyle maskele
        val copy = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
        val cv = Canvas(copy)
        cv.clipPath(contour)
        cv.drawBitmap(img, 0f, 0f, null)
        val nl = newLayer()
        // The name ends with the number newLayer just used.
        nl.name = "${ when(a){ SelAction.COPY->"Kopya"; SelAction.CUT->"Kesilen"; else->"Taşınan" } } ${nameCounter - 1}"
        nl.image = copy; nl.imageName = newRasterName(nl.id); nl.rasterDirty = true
        // rasterOp erases right away, and redo pastes the same after-patch again, so applying it a
        // second time changes nothing.
        val eraseCmd = if (a == SelAction.COPY) null else
            rasterOp(src, bRect, rebuild = false) {
                it.clipPath(contour); it.drawColor(0, PorterDuff.Mode.CLEAR)
            }
        val idx = layers.indexOf(src) + 1
        perform(
            { layers.remove(nl); eraseCmd?.undo(); active = src },
            { eraseCmd?.redo(); layers.add(idx, nl); active = nl; rebuildLayer(nl) }
        )
        // MOVE drops the selection and opens the transform on the new layer; commitTransform later
        // merges it back.
        if (a == SelAction.MOVE) {
            setSelection(null)
            floatMove = src to nl
            setTool(Tool.TRANSFORM)
            // If the transform could not start, the floating layer is merged back at once.
            if (tool != Tool.TRANSFORM) commitTransform()  // başlatılamadıysa borcu kapat
        }
    }

    /**
     * Starts playback from the displayed frame; not during a stroke or without frames.
     */
    fun startPlayback() {
        if (!animCfg.enabled || animPlaying) return
        if (strokeId != -1) return
        val frames = frameLayers()
        if (frames.isEmpty()) return
        if (tool != Tool.NONE) setTool(Tool.NONE)
        val idx = frames.indexOf(displayFrame()).coerceAtLeast(0)
        // Tick list from the frames' holds; each entry is the frame index shown at that tick.
        val starts = Timeline.ticksOf(frames.map { it.hold })
        // Starts at the first tick showing the displayed frame.
        playTick = starts.indexOf(idx).coerceAtLeast(0)
        playDir = 1
        playLayer = frames[idx]
        animPlaying = true
        syncAnimBitmaps()
        onPlayFrame?.invoke(idx)
        notifyChanged()
        // One tick per 1000 / fps ms, e.g. 83 ms at 12 fps.
        postDelayed(playRunnable, 1000L / animCfg.fps)
    }

    /**
     * Stops playback and makes the frame that was playing active if it still exists.
     */
    fun stopPlayback() {
        if (!animPlaying) return
        animPlaying = false
        removeCallbacks(playRunnable)
        playLayer?.let { if (layers.contains(it)) active = it }
        playLayer = null
        syncAnimBitmaps()
        notifyChanged()
    }

    fun togglePlayback() = if (animPlaying) stopPlayback() else startPlayback()

    /**
     * Advances one tick; the tick list is rebuilt each time, so edits to holds apply at once.
     */
    private fun stepPlayback() {
        if (!animPlaying) return
        val frames = frameLayers()
        if (frames.isEmpty()) { stopPlayback(); return }
        val starts = Timeline.ticksOf(frames.map { it.hold })
        val step = Timeline.next(playTick, playDir, starts.size, animCfg.loop)
        // Clamped in case the frame count shrank.
        playTick = step.tick.coerceIn(0, starts.size - 1)
        playDir = step.dir
        val idx = starts[playTick]
        playLayer = frames[idx]
        syncAnimBitmaps()
        onPlayFrame?.invoke(idx)
        val delay = 1000L / animCfg.fps
        // When Timeline reports the end, the last frame stays up for one more interval before
        // playback stops.
        if (step.done) postDelayed({ stopPlayback() }, delay) else postDelayed(playRunnable, delay)
    }

    /** Gösterilen kareden delta kadar ileri/geri gider; uçlarda başa/sona sarar. */
    fun stepFrame(delta: Int) {
        // Moves the displayed frame by delta with wrap-around and selects it.
        val frames = frameLayers()
        if (frames.isEmpty()) return
        if (animPlaying) stopPlayback()
        val cur = frames.indexOf(displayFrame()).coerceAtLeast(0)
        // Keeps the index non-negative: five frames at 0 with delta -1 give 4.
        val next = ((cur + delta) % frames.size + frames.size) % frames.size
        selectLayer(frames[next].id)
    }

    /**
     * Adds an empty frame above the displayed one, or on top when there is none, as one undo step.
     */
    fun addFrame() {
        opLabel = "Kare ekle"
        if (layers.size >= maxLayers) { notice("En fazla $maxLayers kare/katman"); return }
        if (animPlaying) stopPlayback()
        val l = Layer(nextId++, "Kare ${nameCounter++}")
        val prev = active
        val idx = displayFrame()?.let { layers.indexOf(it) + 1 } ?: layers.size
        perform({
            layers.remove(l)
            active = if (!layers.contains(prev)) layers.last() else prev
        }, {
            layers.add(idx, l)
            active = l
        })
    }

    fun duplicateFrame(id: Int) { if (animPlaying) stopPlayback(); duplicateLayer(id) }
    fun deleteFrame(id: Int) { if (animPlaying) stopPlayback(); deleteLayer(id) }
    /** Kare ağırlığı (hold), 0..30 arası. */
    fun setFrameHold(id: Int, v: Int) {
        // Hold is clamped to 0..30; a value equal to the current one adds no history entry.
        val f = find(id) ?: return
        val old = f.hold; val nw = v.coerceIn(0, 30)
        if (old != nw) perform({ f.hold = old }, { f.hold = nw })
    }
    /**
     * Changing a layer's role is undoable; setting the same role does nothing.
     */
    fun setLayerRole(id: Int, r: AnimRole) {
        val f = find(id) ?: return
        val old = f.role; if (old == r) return
        if (animPlaying) stopPlayback()
        perform({ f.role = old }, { f.role = r })
    }

    /**
     * Drops any half-built selection.
     */
    private fun resetDraft() {
        lassoPts.clear()
        polyPts.clear()
        dragStart = null
        dragCur = null
    }

    /**
     * Switching away from the transform tool commits it; switching to it fails back to NONE when
     * beginTransform refuses.
     */
    fun setTool(t: Tool) {
        if (t == tool) return
        if (tool == Tool.TRANSFORM) commitTransform()
        tool = t
        toolPointer = -1
        resetDraft()
        if (t == Tool.TRANSFORM && !beginTransform()) tool = Tool.NONE
        notifyChanged()
    }

    /** Ekran noktasını belge koordinatına çevirir. */
    private fun docPoint(sx: Float, sy: Float): FloatArray {
        // Returns a new array, since pt is shared scratch space.
        viewMatrix.invert(inv)
        pt[0] = sx; pt[1] = sy
        inv.mapPoints(pt)
        return floatArrayOf(pt[0], pt[1])
    }

    /**
     * Starts a tool gesture at the first pointer; only called for ACTION_DOWN.
     */
    private fun toolDown(e: MotionEvent) {
        onInteract?.invoke()
        val x = e.getX(0)
        val y = e.getY(0)
        toolDownX = x
        toolDownY = y
        toolMoved = false
        val p = docPoint(x, y)
        when (tool) {
            Tool.SELECT -> when (selShape) {
                SelShape.LASSO -> {
                    lassoPts.clear()
                    lassoPts.add(p[0])
                    lassoPts.add(p[1])
                }
                SelShape.RECT, SelShape.ELLIPSE -> { dragStart = p; dragCur = p }
                else -> {}
            }
            Tool.TRANSFORM -> tfDown(x, y)
            Tool.PICKER -> pickAt(x, y)
            Tool.REFORM -> rfDown(x, y)
            else -> {}
        }
        invalidate()
    }

    /**
     * Follows only the pointer that started the tool gesture.
     */
    private fun toolMove(e: MotionEvent) {
        val idx = e.findPointerIndex(toolPointer)
        if (idx < 0) return
        val x = e.getX(idx)
        val y = e.getY(idx)
        // A move past 10 dp makes the gesture a drag, which rules out polygon taps and the wand.
        if (hypot(x - toolDownX, y - toolDownY) > resources.displayMetrics.density * 10f) toolMoved = true
        val p = docPoint(x, y)
        when (tool) {
            Tool.SELECT -> when (selShape) {
                SelShape.LASSO -> {
                    val n = lassoPts.size
                    // Çok yakın noktalar kementte atlanır.
                    if (n < 2 || hypot(p[0] - lassoPts[n - 2], p[1] - lassoPts[n - 1]) > 1.5f) {
                        lassoPts.add(p[0])
                        lassoPts.add(p[1])
                    }
                }
                SelShape.RECT, SelShape.ELLIPSE -> dragCur = p
                else -> {}
            }
            Tool.TRANSFORM -> tfMove(p)
            Tool.PICKER -> pickAt(x, y)
            Tool.REFORM -> rfMove(x, y)
            else -> {}
        }
        invalidate()
    }

    /**
     * Picks the nearest stroke on the active layer and prepares it for reshaping: the stroke is
     * densified, the grab point and mode worked out, and the stroke taken out of the layer so the
     * preview replaces it.
     */
    private fun rfDown(sx: Float, sy: Float) {
        rfLayer = null
        rfOld = null
        rfLive = null
        val l = active
        if (raster) { notice("Piksel tabanlı belgede çizgi şekillendirme yok"); return }
        if (l.wet != null) { notice("Suluboya katmanında kullanılamaz"); return }
        if (l.locked) { notice("Katman kilitli"); return }
        if (!l.visible) { notice("Aktif katman gizli"); return }
        flushRebuild()
        val p = docPoint(sx, sy)
        viewMatrix.getValues(values)
        // Zoom is the length of the matrix's first column, so it is unaffected by rotation.
        val scale = hypot(values[0], values[3]).coerceAtLeast(0.001f)
        // 26 dp in document units; e.g. at zoom 2 and density 2 the tolerance is 26.
        val tol = resources.displayMetrics.density * 26f / scale

        // Dokunulan noktaya en üstten başlayarak yakın olan ilk çizgiyi bul.
        var hit: Stroke? = null
        // Searches from the top, so the stroke drawn last wins.
        for (i in l.strokes.indices.reversed()) {
            val s = l.strokes[i]
            // Fills, erasers and single dots cannot be reshaped.
            if (s.fill != null || s.eraser || s.points.size < 2) continue
            // A quick bounds test before measuring any distance.
            if (!s.intersects(RectF(p[0] - tol, p[1] - tol, p[0] + tol, p[1] + tol))) continue
            val pts = s.points
            var best = Float.MAX_VALUE
            for (j in 1 until pts.size) {
                val a = pts[j - 1]; val b = pts[j]
                val dx = b.x - a.x; val dy = b.y - a.y
                val len2 = dx * dx + dy * dy
                // Projection of the touch onto segment a–b, clamped to the segment.
                val t = if (len2 < 1e-6f) 0f else (((p[0] - a.x) * dx + (p[1] - a.y) * dy) / len2).coerceIn(0f, 1f)
                val d = hypot(p[0] - (a.x + dx * t), p[1] - (a.y + dy * t))
                if (d < best) best = d
            }
            // A hit if the touch lies within half the stroke width plus the tolerance.
            if (best <= s.size * 0.5f + tol) { hit = s; break }
        }
        val s = hit ?: run { notice("Çizgi bulunamadı"); return }

        // Çizgiyi uzunluğuna göre seçilen aralıkla yoğunlaştır.
        var len = 0f
        for (i in 1 until s.points.size) {
            len += hypot(s.points[i].x - s.points[i - 1].x, s.points[i].y - s.points[i - 1].y)
        }
        // Target spacing is 1/160 of the length, kept within 2.5..10; e.g. 800 units of length
        // give 5.
        val spacing = (len / 160f).coerceIn(2.5f, 10f)
        val dense = ArrayList<StrokePoint>(s.points.size + 64)
        for (i in s.points.indices) {
            val b = s.points[i]
            if (i > 0) {
                val a = s.points[i - 1]
                // A segment 12 long with spacing 5 gives n = 2 and one new point at its midpoint.
                val n = (hypot(b.x - a.x, b.y - a.y) / spacing).toInt()
                for (k in 1 until n) {
                    val f = k.toFloat() / n
                    dense.add(StrokePoint(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f,
                        a.pressure + (b.pressure - a.pressure) * f, a.tilt, a.time))
                }
            }
            dense.add(b)
        }
        // Running arc length at each dense point.
        val cum = FloatArray(dense.size)
        for (i in 1 until dense.size) {
            cum[i] = cum[i - 1] + hypot(dense[i].x - dense[i - 1].x, dense[i].y - dense[i - 1].y)
        }
        // Arc position of the dense point nearest the touch.
        var s0 = 0f
        var bestD = Float.MAX_VALUE
        for (i in dense.indices) {
            val d = hypot(dense[i].x - p[0], dense[i].y - p[1])
            if (d < bestD) { s0 = cum[i]; bestD = d }
        }
        rfBase = dense
        rfCum = cum
        rfTotal = cum.last()
        rfS0 = s0
        rfTol = tol
        // The edge zone is the smaller of half the tolerance and 8% of the length.
        val edge = min(tol * 0.5f, rfTotal * 0.08f)
        // A grab within the edge zone of the start is mode 2, of the end mode 1, anywhere else
        // mode 0.
        rfMode = if (rfS0 <= edge) 2 else if (rfTotal - rfS0 <= edge) 1 else 0
        rfWork.clear()
        if (rfMode != 0) {
            // Tutulan uçtan yay uzunluğu.
            fun off(i: Int) = if (rfMode == 1) rfTotal - cum[i] else cum[i]
            val n = dense.size
            // Reach is 1.5 tolerances but at least 30, and at most 40% of the stroke.
            val reach = min(rfTotal * 0.4f, max(tol * 1.5f, 30f))
            var ref = if (rfMode == 1) 0 else n - 1
            var bestGap = Float.MAX_VALUE
            // Picks the point whose distance from the grabbed end is the first at or past reach.
            for (i in 0 until n) {
                val o = off(i)
                if (o >= reach) {
                    val g = o - reach
                    if (g < bestGap) { ref = i; bestGap = g }
                }
            }
            // Its pressure is used for the extended part.
            rfPRef = dense[ref].pressure
            // Uca yakın bölümde basınç referans değerin altına düşmez.
            val base = ArrayList<StrokePoint>(n)
            for (i in 0 until n) {
                var q = dense[i]
                if (off(i) < reach && q.pressure < rfPRef) q = StrokePoint(q.x, q.y, rfPRef, q.tilt, q.time)
                base.add(q)
            }
            rfBase = base
            // Reversed in mode 2, so the grabbed end is always the last point of the list.
            if (rfMode == 2) rfWork.addAll(base.asReversed()) else rfWork.addAll(base)
        }
        rfStartX = p[0]
        rfStartY = p[1]
        rfX = sx
        rfY = sy
        rfLayer = l
        rfOld = s
        rfLive = s
        // The stroke leaves the layer for the edit; rfUp puts back the edited or the original one
        // at this index.
        rfIndex = l.strokes.indexOf(s)
        l.strokes.removeAt(rfIndex)
        l.rev++
        rebuildLayer(l)
        invalidate()
    }

    /**
     * Kalem hareketinden canlı form üretir. Uç modlarında çekilen uç yeni noktalar ekler,
     * orta çekimde seçilen noktanın çevresi kosinüs ağırlığıyla kaydırılır.
     */
    private fun rfMove(sx: Float, sy: Float) {
        // Builds the live reshaped stroke from the pen position; does nothing without a grabbed
        // stroke.
        val old = rfOld ?: return
        rfX = sx; rfY = sy
        val p = docPoint(sx, sy)
        val dx = p[0] - rfStartX; val dy = p[1] - rfStartY
        val base = rfBase
        val out = ArrayList<StrokePoint>(base.size + 16)
        if (rfMode != 0) {
            // The grabbed end point, moved by the drag.
            val anchor = if (rfMode == 1) base.last() else base.first()
            val cx = anchor.x + dx; val cy = anchor.y + dy
            // Trim tolerance: 0.9 of the stroke width, at least 0.35 tolerance.
            val budT = (old.size * 0.9f).let { maxOf(it, rfTol * 0.35f) }
            // Uca yaklaşırken geride kalan son parçaları buda.
            while (rfWork.size >= 2) {
                val a = rfWork[rfWork.size - 2]; val b = rfWork[rfWork.size - 1]
                val abx = b.x - a.x; val aby = b.y - a.y
                val len2 = abx * abx + aby * aby
                if (len2 < 1e-6f) { rfWork.removeAt(rfWork.size - 1); continue }
                // Projection parameter of the new tip on the last segment.
                val t = ((cx - a.x) * abx + (cy - a.y) * aby) / len2
                val devAct = hypot(cx - (a.x + abx * t), cy - (a.y + aby * t))
                // The last point is dropped while the tip projects before it and close to the
                // segment, so that pulling back shortens the stroke.
                if (t < 1f && devAct < budT) rfWork.removeAt(rfWork.size - 1) else break
            }
            // Yeni nokta yalnız yeterince uzaktaysa eklenir.
            val gap = maxOf(3f, old.size * 0.35f)
            if (hypot(cx - rfWork.last().x, cy - rfWork.last().y) >= gap)
                rfWork.add(StrokePoint(cx, cy, rfPRef, anchor.tilt, anchor.time))
            out.addAll(rfWork)
            val lastOut = out.last()
            // The exact tip is appended when it differs from the last kept point.
            if (hypot(cx - lastOut.x, cy - lastOut.y) > 0.5f)
                out.add(StrokePoint(cx, cy, rfPRef, anchor.tilt, anchor.time))
            // A stroke needs two points; a tiny offset second point makes one.
            if (out.size < 2) out.add(StrokePoint(cx + 0.1f, cy, rfPRef, anchor.tilt, anchor.time))
            // Mode 2 was built reversed, so it is turned back to the original direction.
            if (rfMode == 2) out.reverse()
        } else {
            // Orta çekim: seçilen noktanın çevresindeki pencere kaydırılır, uçlar sabit kalır.
            val window = maxOf(rfTotal * 0.35f, rfTol * 3f)
            for (i in base.indices) {
                val du = abs(rfCum[i] - rfS0)
                val u = du / window
                // Cosine falloff: u = 0 moves fully, u = 0.5 half as far, u ≥ 1 not at all.
                val g = if (u >= 1f) 0f else (cos(u * Math.PI.toFloat()) + 1f) * 0.5f
                val pt = base[i]
                out.add(
                    if (g <= 0f) pt
                    else StrokePoint(pt.x + dx * g, pt.y + dy * g, pt.pressure, pt.tilt, pt.time)
                )
            }
        }
        // Keeps every attribute of the original; only the points change.
        rfLive = Stroke(
            old.color, old.size, old.eraser, old.opacity, null,
            old.brush, old.seed, old.alphaLock, old.cell,
        ).apply { points.addAll(out) }
        invalidate()
    }

    /**
     * Ends the reform: on cancel or no change the original goes back, otherwise the edited stroke
     * and an undo step.
     */
    private fun rfUp(cancel: Boolean) {
        val lay = rfLayer
        val old = rfOld
        val live = rfLive
        rfLayer = null; rfOld = null; rfLive = null
        if (lay == null || old == null) return
        // Clamped in case the layer lost strokes meanwhile.
        val idx = rfIndex.coerceIn(0, lay.strokes.size)
        if (cancel || live == null || live === old) {
            lay.strokes.add(idx, old); lay.rev++; rebuildLayer(lay); return
        }
        lay.strokes.add(idx, live); lay.rev++; rebuildLayer(lay)
        // Undo and redo swap the two instances in place, keeping the stacking order.
        commit(Command(
            {
                val k = lay.strokes.indexOf(live)
                if (k >= 0) lay.strokes[k] = old
                lay.rev++; rebuildLayer(lay)
            },
            {
                val k = lay.strokes.indexOf(old)
                if (k >= 0) lay.strokes[k] = live
                lay.rev++; rebuildLayer(lay)
            },
        ))
    }

    /** Draws the live reform stroke and a thin guide line along its points (constant screen width). */
    private fun drawReformStroke(canvas: Canvas, s: Stroke) {
        canvas.save()
        canvas.concat(viewMatrix)
        canvas.clipRect(docRect)
        StrokeRenderer.drawElement(canvas, s, docRect)
        viewMatrix.getValues(values)
        val scale = hypot(values[0], values[3]).coerceAtLeast(0.001f)
        // Divided by zoom, so the guide line stays 1.5 dp wide on screen.
        rfHi.strokeWidth = resources.displayMetrics.density * 1.5f / scale
        rfPath.reset()
        for (i in s.points.indices) {
            val pt = s.points[i]
            if (i == 0) rfPath.moveTo(pt.x, pt.y) else rfPath.lineTo(pt.x, pt.y)
        }
        canvas.drawPath(rfPath, rfHi)
        canvas.restore()
    }

    private fun drawReformOverlay(canvas: Canvas, d: Float) {
        // Rings are drawn only while a stroke is being reshaped.
        if (rfOld == null) return
        rfRing.strokeWidth = 2f * d
        canvas.drawCircle(rfX, rfY, 14f * d, rfRing)
        canvas.drawCircle(rfX, rfY, 3f * d, rfRing)
    }

    private fun pickAt(x: Float, y: Float) {
        pickX = x; pickY = y
        val doc = docPoint(x, y)
        // Outside the page the loupe moves but no colour is sampled.
        if (!docRect.contains(doc[0], doc[1])) return
        // Render what the user sees into a 1×1 bitmap under (x, y).
        sampleBmp.eraseColor(0)
        sampleCanvas.save(); sampleCanvas.translate(-x, -y)
        sampling = true
        try { onDraw(sampleCanvas) } finally { sampling = false; sampleCanvas.restore() }
        // The picked colour is forced opaque.
        val c = sampleBmp.getPixel(0, 0) or 0xFF000000.toInt()
        pickColor = c; pickActive = true
        onColorPicked?.invoke(c)
    }

    /** Eyedropper loupe — a swatch of the picked colour above the touch point (below it near
     *  the top edge), plus a small ring at the point itself. */
    private fun drawPickerLoupe(canvas: Canvas, d: Float) {
        // Draws nothing unless a pick is active.
        if (!pickActive) return
        val r = 22f * d
        val cx = pickX
        var cy = pickY - 64f * d
        // The swatch sits 64 dp above the finger, or below it when it would run off the top.
        if (cy < r + 4f * d) cy = pickY + 64f * d
        pickFill.color = pickColor
        pickRing.strokeWidth = 3f * d
        pickShadow.strokeWidth = 5.5f * d
        canvas.drawCircle(cx, cy, r, pickFill)
        canvas.drawCircle(cx, cy, r, pickShadow)
        canvas.drawCircle(cx, cy, r, pickRing)
        pickRing.strokeWidth = 2f * d
        canvas.drawCircle(pickX, pickY, 6f * d, pickShadow)
        canvas.drawCircle(pickX, pickY, 6f * d, pickRing)
    }

    /**
     * Ends the tool gesture. The picker and reform finish here; selections are applied on lift,
     * and taps place polygon vertices or run the wand.
     */
    private fun toolUp(e: MotionEvent, cancel: Boolean) {
        if (tool == Tool.REFORM) { rfUp(cancel); invalidate(); return }
        if (tool == Tool.PICKER) {
            pickActive = false
            if (!cancel) {
                // The picker is single-use: a finished pick switches back to no tool.
                setTool(Tool.NONE)
            }
            invalidate(); return
        }
        // Whole-pixel document size for the selection builders; these locals shadow the float
        // properties.
        val docW = docW.toInt(); val docH = docH.toInt()
        // The transform stays open across drags; only the grabbed handle is released.
        if (tool == Tool.TRANSFORM) { tfHandle = -1; invalidate(); return }
        if (cancel) { resetDraft(); invalidate(); return }
        val i = e.actionIndex
        when (selShape) {
            SelShape.LASSO -> {
                // A lasso needs at least three points.
                if (lassoPts.size >= 6) applySelection(Selection.fromPolygon(lassoPts.toFloatArray(), docW, docH))
                lassoPts.clear()
            }
            SelShape.RECT -> {
                val a = dragStart; val b = dragCur
                // Drags of 2 document units or less on either axis make no selection.
                if (a != null && b != null && Math.abs(a[0] - b[0]) > 2 && Math.abs(a[1] - b[1]) > 2) {
                    applySelection(Selection.rect(a[0], a[1], b[0], b[1], docW, docH))
                }
                dragStart = null; dragCur = null
            }
            SelShape.ELLIPSE -> {
                val a = dragStart; val b = dragCur
                if (a != null && b != null && Math.abs(a[0] - b[0]) > 2 && Math.abs(a[1] - b[1]) > 2) {
                    applySelection(Selection.ellipse(a[0], a[1], b[0], b[1], docW, docH))
                }
                dragStart = null; dragCur = null
            }
            SelShape.POLY -> {
                // Tap to add a vertex; tap near the first vertex to close.
                if (!toolMoved) {
                    val doc = docPoint(e.getX(i), e.getY(i))
                    // With three or more vertices, a tap within 30 dp of the first one closes the
                    // polygon.
                    if (polyPts.size >= 6) {
                        val first = floatArrayOf(polyPts[0], polyPts[1]).also { viewMatrix.mapPoints(it) }
                        if (hypot(first[0] - e.getX(i), first[1] - e.getY(i)) < resources.displayMetrics.density * 30f) {
                            closePolygon(); invalidate(); return
                        }
                    }
                    polyPts.add(doc[0]); polyPts.add(doc[1]); notifyChanged()
                }
            }
            // The wand runs only on a tap.
            SelShape.WAND -> if (!toolMoved) { val doc = docPoint(e.getX(i), e.getY(i)); wand(doc) }
        }
        invalidate()
    }

    /**
     * Abandons the tool gesture, e.g. when a second finger lands: reform restores its stroke, the
     * transform goes back to the start of this drag, and drafts are dropped.
     */
    private fun toolCancel() {
        toolPointer = -1
        pickActive = false
        if (tool == Tool.REFORM) { rfUp(cancel = true); invalidate(); return }
        if (tool == Tool.TRANSFORM) { tfM = tfStartM; tfHandle = -1 }
        else { lassoPts.clear(); dragStart = null; dragCur = null }
        invalidate()
    }

    /** Close the in-progress polygon. */
    fun closePolygon() {
        // Closes the polygon when it has three or more vertices; the vertex list is always
        // cleared.
        val poly = polyPts
        if (poly.size >= 6) applySelection(Selection.fromPolygon(poly.toFloatArray(), docW.toInt(), docH.toInt()))
        poly.clear(); notifyChanged()
    }

    /**
     * Combines the new selection with the current one according to selOp.
     */
    private fun applySelection(s: Selection?) {
        val cur = selection
        val res = when (selOp) {
            SelOp.REPLACE -> s
            // With either side missing, ADD keeps whichever exists.
            SelOp.ADD -> if (cur == null) s else if (s == null) cur else cur.union(s)
            // SUBTRACT without a current selection or without a new shape leaves the current one
            // as it is.
            SelOp.SUBTRACT -> if (cur == null || s == null) cur else cur.subtract(s)
        }
        setSelection(res)
        // Each commit resets back to REPLACE.
        selOp = SelOp.REPLACE
    }

    /**
     * An empty selection becomes null; the contour is built once here and reused for every frame.
     */
    private fun setSelection(s: Selection?) {
        selection = if (s == null || s.isEmpty) null else s
        selPath = selection?.let { val r = it.runs(); Filler.contour(r, r.size / 3) }
        notifyChanged()
    }

    /**
     * Magic wand: flood-fills the flattened active layer from a document point on its own thread
     * and turns the region into a selection.
     */
    private fun wand(p: FloatArray) {
        if (active.wet != null) { notice("Suluboya katmanında sihirli değnek çalışmaz"); return }
        val w = docW.toInt(); val h = docH.toInt()
        val sx = p[0].toInt(); val sy = p[1].toInt()
        // Points off the page are ignored.
        if (sx < 0 || sy < 0 || sx >= w || sy >= h) return
        // The worker reads copies of the stroke list and matrix; the image is the same bitmap
        // reference.
        val strokes = ArrayList(active.strokes)
        val img = active.image; val imgM = Matrix(active.imageMatrix)
        // Flood-fill the flattened layer off the UI thread.
        Thread {
            var res: Selection? = null
            try {
                val px = Filler.render(strokes, w, h) { c -> if (img != null) c.drawBitmap(img, imgM, null) }
                Filler.region(px, w, h, sx, sy, 0, false, true)?.let {
                    res = Selection.fromRuns(it.shape.runs, it.shape.runCount, w, h)
                }
            } catch (_: Throwable) { /* no region: reported below */ }
            // Applied on the UI thread; no region or an error shows a notice.
            post { res?.let { applySelection(it) } ?: notice("Alan bulunamadı") }
        }.start()
    }

    /** Runs a selection menu action: invert, clear, or edit the selected content. */
    fun selectionAction(a: SelAction) {
        // Inverting without a selection starts from the whole canvas.
        when (a) {
            // With nothing selected, invert starts from the whole canvas.
            SelAction.INVERT -> setSelection((selection ?: Selection.all(docW.toInt(), docH.toInt())).inverted())
            SelAction.CLEAR -> setSelection(null)
            else -> editSelectedContent(a)
        }
    }


    /**
     * Edits the selected content of the active layer: raster documents go to rasterSelectionOp,
     * vector layers split their strokes, other layers are refused.
     */
    private fun editSelectedContent(action: SelAction) {
        opLabel = "Seçili içerik"
        // A raster document with a non-wet layer uses the pixel version.
        if (raster && active.wet == null) {
            rasterSelectionOp(action)
            return
        }
        val selection = this.selection
        if (selection == null) {
            notice("Önce bir alan seç")
            return
        }
        val layer = active
        // Only pure vector layers, without an image or simulation, are handled here.
        if (layer.wet == null && layer.image == null) {
            if (layer.locked) {
                notice("Katman kilitli")
                return
            }
            // Splits the strokes into those inside the selection and the rest.
            val pair = LayerOps.split(layer.strokes, selection)
            val picked = pair.first
            val rest = pair.second
            if (picked.isEmpty()) {
                notice("Seçili alanda çizim yok")
                return
            }
            // Full stroke list for undo.
            val before = ArrayList(layer.strokes)
            if (action == SelAction.DELETE) {
                perform({
                    layer.strokes.clear()
                    layer.strokes.addAll(before)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                }, {
                    layer.strokes.clear()
                    layer.strokes.addAll(rest)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                })
                return
            }
            if (layers.size >= maxLayers) {
                notice("En fazla $maxLayers katman")
                return
            }
            val nl = newLayer()
            val prefix = when (action) {
                SelAction.COPY -> "Kopya"
                SelAction.CUT -> "Kesilen"
                else -> "Taşınan"
            }
            nl.name = prefix + " " + (nameCounter - 1)
            nl.strokes.addAll(picked)
            val insertAt = layers.indexOf(layer) + 1
            // Kopyalamada kaynak katmanın çizgileri olduğu gibi kalır.
            val copy = action == SelAction.COPY
            perform({
                layers.remove(nl)
                if (!copy) {
                    layer.strokes.clear()
                    layer.strokes.addAll(before)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                }
                active = layer
            }, {
                if (!copy) {
                    layer.strokes.clear()
                    layer.strokes.addAll(rest)
                    layer.rev = layer.rev + 1
                    rebuildLayer(layer)
                }
                // The new layer goes right above the source and becomes active.
                layers.add(insertAt, nl)
                active = nl
                rebuildLayer(nl)
            })
            // MOVE continues as a floating transform, merged back by commitTransform.
            if (action == SelAction.MOVE) {
                setSelection(null)
                floatMove = layer to nl
                setTool(Tool.TRANSFORM)
                // Dönüştürme başlatılamadıysa yüzen katman hemen geri birleştirilir.
                if (tool != Tool.TRANSFORM) {
                    commitTransform()
                }
            }
            return
        }
        notice("Seçim işlemleri vektör çizim katmanlarında çalışır")
    }

    /**
     * Prepares the transform for the active layer: finds its content bounds and resets tfM.
     * Returns false with a notice for wet, locked or empty layers.
     */
    private fun beginTransform(): Boolean {
        val layer = active
        if (layer.wet != null) {
            notice("Suluboya katmanı dönüştürülemez")
            return false
        }
        if (layer.locked) {
            notice("Katman kilitli")
            return false
        }
        val imageValues: FloatArray?
        if (layer.image != null) {
            imageValues = FloatArray(9)
            layer.imageMatrix.getValues(imageValues)
        } else {
            imageValues = null
        }
        val bounds: FloatArray?
        if (raster && layer.image != null) {
            // Raster bounds come from a scan of the bitmap's alpha.
            bounds = alphaBounds(layer.image!!)
        } else {
            val image = layer.image
            val width = image?.width ?: 0
            // Vector bounds cover the strokes plus the image mapped by its matrix.
            bounds = LayerOps.contentBounds(layer.strokes, width, image?.height ?: 0, imageValues)
        }
        if (bounds == null) {
            notice("Bu katmanda dönüştürülecek çizim yok")
            return false
        }
        // Every drag now works relative to these bounds.
        tfLayer = layer
        tfBounds = bounds
        tfM = Affine.IDENTITY
        tfStartM = Affine.IDENTITY
        tfHandle = -1
        return true
    }

    /**
     * Commits the transform and, if it was a MOVE, merges the floating layer back into its source.
     */
    private fun commitTransform() {
        val move = floatMove
        // Cleared before the commit, so the merge runs only once.
        floatMove = null
        commitTransformCore()
        if (move != null) {
            mergeFloat(move.first, move.second)
        }
    }

    /** Yüzen katmanı (nl) kaynak katmana geri birleştirir. */
    private fun mergeFloat(src: Layer, nl: Layer) {
        // Merges the floating layer back into its source as one undo step; nothing happens if
        // either is gone.
        val index = layers.indexOf(nl)
        if (index >= 0 && layers.contains(src)) {
            val image = src.image
            val floatImage = nl.image
            if (raster && floatImage != null && image != null) {
                // Raster: a copy of the source with the float drawn on top replaces the source
                // bitmap, so undo can return the original.
                val merged = image.copy(Bitmap.Config.ARGB_8888, true)
                Canvas(merged).drawBitmap(floatImage, 0.0f, 0.0f, rasterPaint)
                // Undo restores the source bitmap and puts the floating layer back as active.
                perform({
                    src.image = image
                    src.imageName = newRasterName(src.id)
                    src.rasterDirty = true
                    src.rev = src.rev + 1
                    layers.add(index, nl)
                    active = nl
                    rebuildLayer(src)
                    rebuildLayer(nl)
                }, {
                    src.image = merged
                    src.imageName = newRasterName(src.id)
                    src.rasterDirty = true
                    src.rev = src.rev + 1
                    layers.remove(nl)
                    active = src
                    rebuildLayer(src)
                })
                return
            }
            // Vector: the float's strokes are appended to the source, so they stay on top.
            val srcStrokes = ArrayList(src.strokes)
            val floatStrokes = ArrayList(nl.strokes)
            perform({
                src.strokes.clear()
                src.strokes.addAll(srcStrokes)
                src.rev = src.rev + 1
                layers.add(index, nl)
                active = nl
                rebuildLayer(src)
                rebuildLayer(nl)
            }, {
                src.strokes.clear()
                src.strokes.addAll(srcStrokes)
                src.strokes.addAll(floatStrokes)
                src.rev = src.rev + 1
                layers.remove(nl)
                active = src
                rebuildLayer(src)
            })
        }
    }

    /**
     * Applies tfM to the transform layer as one undo step; an identity transform records nothing.
     */
    private fun commitTransformCore() {
        opLabel = "Dönüştür"
        val layer = tfLayer ?: return
        val m = tfM
        tfLayer = null
        tfM = Affine.IDENTITY
        if (m.isIdentity()) {
            invalidate()
            return
        }
        val image = layer.image
        if (raster && image != null) {
            val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val matrix = Matrix()
            // Affine to Matrix: x' = a·x + c·y + tx and y' = b·x + d·y + ty.
            matrix.setValues(floatArrayOf(m.a, m.c, m.tx, m.b, m.d, m.ty, 0.0f, 0.0f, 1.0f))
            // Resampled into a new bitmap of the same size; pixels mapped outside it are not kept,
            // so undo holds the original bitmap.
            Canvas(bitmap).drawBitmap(image, matrix, rasterPaint)
            perform({
                layer.image = image
                layer.imageName = newRasterName(layer.id)
                layer.rasterDirty = true
                layer.rev = layer.rev + 1
                rebuildLayer(layer)
            }, {
                layer.image = bitmap
                layer.imageName = newRasterName(layer.id)
                layer.rasterDirty = true
                layer.rev = layer.rev + 1
                rebuildLayer(layer)
            })
            return
        }
        val oldStrokes = ArrayList(layer.strokes)
        val oldMatrix = Matrix(layer.imageMatrix)
        // Strokes are transformed into new copies; the old list is kept for undo.
        val newStrokes = ArrayList(LayerOps.transform(oldStrokes, m, docW.toInt(), docH.toInt()))
        val newMatrix = Matrix(layer.imageMatrix)
        if (layer.image != null) {
            val affineMatrix = Matrix()
            affineMatrix.setValues(floatArrayOf(m.a, m.c, m.tx, m.b, m.d, m.ty, 0.0f, 0.0f, 1.0f))
            // The image follows the same transform after its own matrix.
            newMatrix.postConcat(affineMatrix)
        }
        perform({
            layer.strokes.clear()
            layer.strokes.addAll(oldStrokes)
            layer.imageMatrix.set(oldMatrix)
            layer.rev = layer.rev + 1
            rebuildLayer(layer)
        }, {
            layer.strokes.clear()
            layer.strokes.addAll(newStrokes)
            layer.imageMatrix.set(newMatrix)
            layer.rev = layer.rev + 1
            rebuildLayer(layer)
        })
    }

    /**
     * Finishing the transform is a tool switch, which commits it.
     */
    fun transformApply() {
        setTool(Tool.NONE)
    }

    /**
     * Drops the pending transform while keeping the tool open.
     */
    fun transformReset() {
        if (tool != Tool.TRANSFORM) {
            return
        }
        tfM = Affine.IDENTITY
        invalidate()
    }

    /**
     * Adds a translation in document units after the current transform.
     */
    fun transformNudge(dx: Float, dy: Float) {
        if (tool != Tool.TRANSFORM) {
            return
        }
        tfM = tfM.then(Affine.translate(dx, dy))
        invalidate()
    }

    fun transformFlip(horizontal: Boolean) {
        if (tool != Tool.TRANSFORM) {
            return
        }
        // Flips about the content centre as currently transformed: x' = 2·cx - x horizontally, y'
        // = 2·cy - y vertically.
        val bounds = tfBounds
        val cx = (bounds[0] + bounds[2]) / 2.0f
        val cy = (bounds[1] + bounds[3]) / 2.0f
        val center = floatArrayOf(tfM.applyX(cx, cy), tfM.applyY(cx, cy))
        val affine = if (horizontal) Affine(-1.0f, 0.0f, 0.0f, 1.0f, center[0] * 2.0f, 0.0f)
        else Affine(1.0f, 0.0f, 0.0f, -1.0f, 0.0f, center[1] * 2.0f)
        tfM = tfM.then(affine)
        invalidate()
    }

    /** Tutamacın dönüştürülmemiş sınırlar üzerindeki yeri: 0 sol üstten saat yönünde, 7 sol orta. */
    private fun handleBase(handle: Int): FloatArray {
        val bounds = tfBounds
        val left = bounds[0]
        val top = bounds[1]
        val right = bounds[2]
        val bottom = bounds[3]
        val midX = (left + right) / 2.0f
        val midY = (top + bottom) / 2.0f
        return when (handle) {
            0 -> floatArrayOf(left, top)
            1 -> floatArrayOf(midX, top)
            2 -> floatArrayOf(right, top)
            3 -> floatArrayOf(right, midY)
            4 -> floatArrayOf(right, bottom)
            5 -> floatArrayOf(midX, bottom)
            6 -> floatArrayOf(left, bottom)
            else -> floatArrayOf(left, midY)
        }
    }

    /**
     * Handle position with transform m applied, in document units.
     */
    private fun handleDoc(handle: Int, m: Affine): FloatArray {
        val base = handleBase(handle)
        return floatArrayOf(m.applyX(base[0], base[1]), m.applyY(base[0], base[1]))
    }

    /**
     * Handle position on screen, for hit tests and drawing.
     */
    private fun handleScreen(handle: Int, m: Affine): FloatArray {
        val point = handleDoc(handle, m)
        viewMatrix.mapPoints(point)
        return point
    }

    /**
     * Centre of the content bounds with m applied.
     */
    private fun centerDoc(m: Affine): FloatArray {
        val bounds = tfBounds
        val cx = (bounds[0] + bounds[2]) / 2.0f
        val cy = (bounds[1] + bounds[3]) / 2.0f
        return floatArrayOf(m.applyX(cx, cy), m.applyY(cx, cy))
    }

    private fun centerScreen(m: Affine): FloatArray {
        val point = centerDoc(m)
        viewMatrix.mapPoints(point)
        return point
    }

    /** Döndürme tutamacı: üst orta tutamaçtan merkezden uzağa 38dp. */
    private fun rotateHandleScreen(m: Affine): FloatArray {
        // The rotate knob sits 38 dp beyond the top-middle handle, along the line from the centre,
        // so it follows rotation and flips.
        val top = handleScreen(1, m)
        val center = centerScreen(m)
        val dx = top[0] - center[0]
        val dy = top[1] - center[1]
        // Guards against division by zero when the box has collapsed.
        val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        val offset = resources.displayMetrics.density * 38.0f
        return floatArrayOf(top[0] + dx / length * offset, top[1] + dy / length * offset)
    }

    /**
     * Picks the grabbed handle: within 28 dp, the nearest one wins, with the rotate knob tested
     * first; nothing near means a move.
     */
    private fun tfDown(sx: Float, sy: Float) {
        tfStartM = tfM
        tfDown = docPoint(sx, sy)
        // Search radius in screen pixels; each hit tightens it.
        var best = resources.displayMetrics.density * 28.0f
        val rotateHandle = rotateHandleScreen(tfM)
        val rotateDist = Math.hypot((rotateHandle[0] - sx).toDouble(), (rotateHandle[1] - sy).toDouble()).toFloat()
        var hit: Int
        if (rotateDist < best) {
            best = rotateDist
            hit = 8
        } else {
            hit = -1
        }
        for (i in 0 until 8) {
            val point = handleScreen(i, tfM)
            val dist = Math.hypot((point[0] - sx).toDouble(), (point[1] - sy).toDouble()).toFloat()
            if (dist < best) {
                hit = i
                best = dist
            }
        }
        // Hiçbir tutamaca yakın değilse öteleme.
        tfHandle = if (hit < 0) 9 else hit
    }

    /**
     * Keeps scale from reaching zero while keeping its sign: 0.01 becomes 0.03 and -0.02 becomes
     * -0.03.
     */
    private fun clampScale(s: Float): Float {
        if (Math.abs(s) < 0.03f) {
            if (s < 0.0f) {
                return -0.03f
            }
            return 0.03f
        }
        return s
    }

    /**
     * Updates tfM from the drag, always starting from tfStartM.
     */
    private fun tfMove(p: FloatArray) {
        val down = tfDown
        var dx = p[0] - down[0]
        var dy = p[1] - down[1]
        tfGuide = Float.NaN
        val handle = tfHandle
        // Handle 9 moves the content, optionally snapped to screen directions.
        if (handle == 9) {
            if (tfMagnet) {
                val ddx = dx.toDouble()
                val ddy = dy.toDouble()
                val length = Math.hypot(ddx, ddy).toFloat()
                viewMatrix.getValues(values)
                // Ekranda 10dp'den kısa sürüklemeler yapışmaz.
                if (Math.hypot(values[0].toDouble(), values[3].toDouble()).toFloat().coerceAtLeast(0.001f) * length
                    > resources.displayMetrics.density * 10.0f
                ) {
                    // Angles are taken in screen space, so snapping follows screen axes however
                    // the view is rotated.
                    val viewRad = Math.toRadians(viewAngle().toDouble())
                    val screenAngle = Math.atan2(ddy, ddx) + viewRad
                    // Nearest 45° step; even steps are horizontal or vertical, odd ones diagonal.
                    val step = Math.round(screenAngle / 0.7853981633974483)
                    val snapped = step * 0.7853981633974483
                    // Yatay/dikey yönlere 12°, çaprazlara 6° tolerans.
                    val tolerance = Math.toRadians(if (step % 2L == 0L) 12.0 else 6.0)
                    val offset = Math.abs(screenAngle - snapped)
                    if (offset < tolerance) {
                        // The drag is projected onto the snapped direction, keeping only its
                        // component along it.
                        val projected = length * Math.cos(offset)
                        // The snapped direction is turned back into document space.
                        val docAngle = snapped - viewRad
                        dx = (Math.cos(docAngle) * projected).toFloat()
                        dy = (projected * Math.sin(docAngle)).toFloat()
                        // Stored in screen radians for the guide line drawn in drawTransformBox.
                        tfGuide = snapped.toFloat()
                    }
                }
            }
            tfM = tfStartM.then(Affine.translate(dx, dy))
            return
        }
        // Handle 8 rotates about the content centre by the angle swept since the touch down.
        if (handle == 8) {
            val center = centerDoc(tfStartM)
            val start = tfDown
            val startAngle = Math.atan2((start[1] - center[1]).toDouble(), (start[0] - center[0]).toDouble()).toFloat()
            var angle = Math.atan2((p[1] - center[1]).toDouble(), (p[0] - center[0]).toDouble()).toFloat() - startAngle
            if (tfMagnet) {
                // Snaps to multiples of 15° when within 4° of one.
                val snapped = Math.round(angle / 0.2617994f) * 0.2617994f
                if (Math.abs(angle - snapped) < Math.toRadians(4.0)) {
                    // Infinity only records that a rotation snapped; no guide line is drawn for
                    // it.
                    tfGuide = Float.POSITIVE_INFINITY
                    angle = snapped
                }
            }
            tfM = tfStartM.then(Affine.rotateAbout(center[0], center[1], angle))
            return
        }
        // Box handles scale about the opposite handle, which stays fixed.
        if (handle >= 0 && handle < 8) {
            // Karşıdaki tutamaç sabit kalır.
            val anchor = handleDoc((handle + 4) % 8, tfStartM)
            val grip = handleDoc(handle, tfStartM)
            val gripX = grip[0]
            val targetX = dx + gripX
            val gripY = grip[1]
            val targetY = dy + gripY
            val anchorX = anchor[0]
            val vx = gripX - anchorX
            val anchorY = anchor[1]
            val vy = gripY - anchorY
            val lengthSq = vx * vx + vy * vy
            // A collapsed box cannot be scaled.
            if (lengthSq < 1e-06f) {
                return
            }
            val affine: Affine
            if (handle % 2 == 1) {
                // Kenar tutamacı: yalnızca bir eksende ölçek.
                val length = Math.sqrt(lengthSq.toDouble()).toFloat()
                val ux = vx / length
                val uy = vy / length
                // Edge handles scale along one axis by the drag's projection; anchor (0,0), grip
                // (100,0) and target (150,0) give 1.5.
                val scale = ((targetX - anchor[0]) * ux + (targetY - anchor[1]) * uy) / length
                affine = Affine.scaleAlong(anchor[0], anchor[1], ux, uy, clampScale(scale))
            } else {
                // Corner handles scale uniformly; grip (100,100) and target (50,50) from anchor
                // (0,0) give 0.5.
                val scale = clampScale(((targetX - anchorX) * vx + (targetY - anchorY) * vy) / lengthSq)
                affine = Affine.scaleAbout(anchor[0], anchor[1], scale, scale)
            }
            tfM = tfStartM.then(affine)
        }
    }

    /** Ekran koordinatlarında uygulanan dönüştürme: görünüm · tfM · görünüm⁻¹. */
    private fun tfScreenMatrix(): Matrix {
        // Combines as view · tfM · view⁻¹, so the screen-space cache bitmap can be drawn
        // transformed before delta is applied.
        val affineMatrix = Matrix()
        affineMatrix.setValues(floatArrayOf(tfM.a, tfM.c, tfM.tx, tfM.b, tfM.d, tfM.ty, 0.0f, 0.0f, 1.0f))
        val result = Matrix(viewMatrix)
        result.preConcat(affineMatrix)
        val inverse = Matrix()
        viewMatrix.invert(inverse)
        result.preConcat(inverse)
        return result
    }

    /**
     * Draws the screen-space overlays: marching ants, the selection draft, the transform box, the
     * picker loupe and reform rings.
     */
    private fun drawToolOverlay(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val selPath = this.selPath
        // Skipped while sampling, so the eyedropper never picks the ants' colours.
        if (selPath != null && !sampling) {
            scratchPath.reset()
            selPath.transform(viewMatrix, scratchPath)
            // Yürüyen karıncalar: kesik çizgi evresi zamanla kayar.
            val phase = (System.currentTimeMillis() / 50 % 16).toFloat()
            val width = 1.7f * density
            antWhite.strokeWidth = width
            antDark.strokeWidth = width
            val dash = 6.0f * density
            antDark.pathEffect = DashPathEffect(floatArrayOf(dash, dash), phase * density * 0.75f)
            canvas.drawPath(scratchPath, antWhite)
            canvas.drawPath(scratchPath, antDark)
            // Keeps the ants moving by redrawing every 60 ms while a selection exists.
            postInvalidateDelayed(60L)
        }
        if (tool == Tool.SELECT) {
            drawDraft(canvas, density)
        }
        if (tool == Tool.TRANSFORM && tfLayer != null) {
            drawTransformBox(canvas, density)
        }
        if ((tool == Tool.PICKER || holdPick != -1) && !sampling) {
            drawPickerLoupe(canvas, density)
        }
        if (tool == Tool.REFORM && !sampling) {
            drawReformOverlay(canvas, density)
        }
    }

    /** Insets (px) reserving screen edges so the document fits between them. */
    fun setInsets(l: Int, t: Int, r: Int, b: Int) {
        // Refits only while the user has not moved the view.
        insetL = l; insetT = t; insetR = r; insetB = b
        if (!userMoved && width > 0) { fitToView(); rebuildAll() }
    }

    /**
     * Zoom as a whole percentage, from the first matrix column; a scale of 0.5 gives 50.
     */
    fun zoomPercent(): Int {
        viewMatrix.getValues(values)
        return Math.round(Math.hypot(values[0].toDouble(), values[3].toDouble()).toFloat() * 100f)
    }

    /** Rotation of the document in view, degrees clockwise (0 = upright). */
    fun viewAngle(): Float {
        // Taken from the first column of the matrix; 0 means upright.
        viewMatrix.getValues(values)
        return Math.toDegrees(Math.atan2(values[3].toDouble(), values[0].toDouble())).toFloat()
    }

    fun resetRotation() {
        // Near-upright views are left as they are.
        val a = viewAngle(); if (abs(a) < 0.01f) return
        // Rotates about the view centre, so the document turns in place.
        viewMatrix.postRotate(-a, width / 2f, height / 2f)
        userMoved = true
        rebuildAll()
        onChanged?.invoke()
    }

    /** Snaps the view rotation to the nearest right angle when it is within 4°. */
    private fun snapRotation() {
        // e.g. 93° snaps to 90°, -2° to 0°; 10° is too far and stays.
        val a = viewAngle()
        val off = a - Math.round(a / 90f) * 90f
        val mag = abs(off)
        if (0.01f <= mag && mag <= 4f) viewMatrix.postRotate(-off, width / 2f, height / 2f)
    }

    fun resetView() {
        // Drops the user's view and fits the document again.
        userMoved = false
        fitToView()
        rebuildAll()
    }

    /**
     * Draws the selection draft in screen space as marching ants, plus the polygon's vertex dots.
     */
    private fun drawDraft(canvas: Canvas, d: Float) {
        val p = scratchPath; p.reset()
        when (selShape) {
            // A lasso needs two points before it is drawn.
            SelShape.LASSO -> if (lassoPts.size >= 4) addPolyline(p, lassoPts, true)
            SelShape.RECT, SelShape.ELLIPSE -> {
                val s = dragStart; val c = dragCur
                if (s != null && c != null) {
                    // Corners are mapped to the screen, so the draft rectangle stays
                    // screen-aligned even on a rotated view.
                    val a = floatArrayOf(s[0], s[1]); viewMatrix.mapPoints(a)
                    val b = floatArrayOf(c[0], c[1]); viewMatrix.mapPoints(b)
                    val r = RectF(min(a[0], b[0]), min(a[1], b[1]), max(a[0], b[0]), max(a[1], b[1]))
                    if (selShape == SelShape.RECT) p.addRect(r, Path.Direction.CW)
                    else p.addOval(r, Path.Direction.CW)
                }
            }
            SelShape.POLY -> if (polyPts.size >= 2) addPolyline(p, polyPts, false)
            SelShape.WAND -> { /* no draft shape */ }
        }
        antWhite.strokeWidth = 1.7f * d; antDark.strokeWidth = 1.7f * d
        antDark.pathEffect = DashPathEffect(floatArrayOf(6f * d, 6f * d), 0f)
        canvas.drawPath(p, antWhite); canvas.drawPath(p, antDark)
        if (selShape == SelShape.POLY) {
            // Anchor dots, the first point's one larger.
            for (i in 0 until polyPts.size / 2) {
                val pt = floatArrayOf(polyPts[i * 2], polyPts[i * 2 + 1]); viewMatrix.mapPoints(pt)
                canvas.drawCircle(pt[0], pt[1], (if (i == 0) 8f else 5f) * d, handleFill)
                canvas.drawCircle(pt[0], pt[1], (if (i == 0) 8f else 5f) * d,
                    handleLine.apply { strokeWidth = 2f * d })
            }
        }
    }

    /**
     * Adds the doc-space points to p as a screen-space polyline, closed when close is true.
     */
    private fun addPolyline(p: Path, pts: List<Float>, close: Boolean) {
        for (i in 0 until pts.size / 2) {
            val pt = floatArrayOf(pts[i * 2], pts[i * 2 + 1]); viewMatrix.mapPoints(pt)
            if (i == 0) p.moveTo(pt[0], pt[1]) else p.lineTo(pt[0], pt[1])
        }
        if (close) p.close()
    }

    /**
     * Draws the transformed box, guide, rotate knob, handles and centre mark, all in screen space.
     */
    private fun drawTransformBox(canvas: Canvas, d: Float) {
        val corners = intArrayOf(0, 2, 4, 6).map { handleScreen(it, tfM) }
        val sq = scratchPath; sq.reset()
        sq.moveTo(corners[0][0], corners[0][1])
        for (i in 1 until 4) sq.lineTo(corners[i][0], corners[i][1])
        sq.close()
        // Guide line through the drag-start center while handle 9 is active.
        if (tfHandle == 9 && !tfGuide.isNaN() && !tfGuide.isInfinite()) {
            val cs = centerScreen(tfStartM)
            val ca = cos(tfGuide); val sa = sin(tfGuide)
            guidePaint.strokeWidth = 1.4f * d
            // A 4000 px line both ways reaches past any screen edge.
            canvas.drawLine(cs[0] - ca * 4000f, cs[1] - sa * 4000f,
                            cs[0] + ca * 4000f, cs[1] + sa * 4000f, guidePaint)
        }
        boxLine.strokeWidth = 1.6f * d
        boxLine.pathEffect = DashPathEffect(floatArrayOf(7f * d, 5f * d), 0f)
        canvas.drawPath(sq, boxLine)
        // Rotate handle on a stem from the top-edge midpoint.
        val topMid = handleScreen(1, tfM)
        val knob = rotateHandleScreen(tfM)
        boxLine.pathEffect = null
        canvas.drawLine(topMid[0], topMid[1], knob[0], knob[1], boxLine)
        canvas.drawCircle(knob[0], knob[1], 13f * d, rotFill)
        handleLine.strokeWidth = 2f * d; val hc = handleLine.color
        handleLine.color = 0xFFFFFFFF.toInt()
        canvas.drawArc(RectF(knob[0] - 6f * d, knob[1] - 6f * d, knob[0] + 6f * d, knob[1] + 6f * d),
            -60f, 270f, false, handleLine)
        handleLine.color = hc
        // Handles: filled dots with rings (rotated screen positions).
        for (i in 0 until 8) {
            val s = handleScreen(i, tfM)
            canvas.drawCircle(s[0], s[1], 7f * d, handleFill)
            canvas.drawCircle(s[0], s[1], 7f * d, handleLine.apply { strokeWidth = 2f * d })
        }
        // Rotation center crosshair.
        val c = centerScreen(tfM)
        canvas.drawCircle(c[0], c[1], 6f * d, handleLine)
        canvas.drawLine(c[0] - 10f * d, c[1], c[0] + 10f * d, c[1], handleLine)
        canvas.drawLine(c[0], c[1] - 10f * d, c[0], c[1] + 10f * d, handleLine)
    }

    /**
     * Fits the document inside the insets at 96%; e.g. a 1080×1920 view and a 2048×1536 document
     * give s ≈ 0.506 and an offset of about (21.6, 571.2).
     */
    private fun fitToView() {
        if (width <= 0 || height <= 0) return
        val w = (width - insetL - insetR).toFloat(); val ht = (height - insetT - insetB).toFloat()
        val s = min(w / docW, ht / docH) * 0.96f
        viewMatrix.reset()
        viewMatrix.postScale(s, s)
        viewMatrix.postTranslate(insetL + (w - docW * s) / 2f, insetT + (ht - docH * s) / 2f)
    }

    /**
     * Cache bitmaps match the view size, so each is dropped and rebuilt for the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w <= 0 || h <= 0) return
        layers.forEach { l -> l.bitmap?.recycle(); l.bitmap = null; l.canvas = null
            l.spare?.recycle(); l.spare = null }
        // The first layout always fits; later resizes keep a view the user moved.
        if (oldw == 0 || !userMoved) fitToView()
        rebuildAll()
    }

    /**
     * Returns the layer's cache canvas, creating a view-size bitmap if needed; null before layout.
     */
    private fun canvasFor(l: Layer): Canvas? {
        if (width <= 0 || height <= 0) return null
        // Pending rebuilds are finished first, so direct drawing never lands on a bitmap that a
        // rebuild is about to replace.
        if (pendingLayers.isNotEmpty() || pendingSetsCache) flushRebuild()
        if (l.bitmap == null) {
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            l.bitmap = b; l.canvas = Canvas(b)
        }
        return l.canvas
    }

    /** Runs [block] with [l]'s bitmap canvas positioned in document space (clipped to doc bounds). */
    private inline fun withDocCanvas(l: Layer, block: Canvas.() -> Unit) {
        // Without a canvas, before layout, block does not run.
        val c = canvasFor(l) ?: return
        c.save(); c.concat(viewMatrix); c.clipRect(docRect); c.block(); c.restore()
    }

    /**
     * A new generation makes in-flight work stale; the pending set is dropped with it.
     */
    private fun cancelRebuild() { rebuildGen++; pendingLayers.clear(); pendingSetsCache = false }

    /** Cancels any background rebuild and rasterizes whatever is still
     *  pending synchronously. */
    private fun flushRebuild() {
        // Nothing pending: no work.
        if (pendingLayers.isEmpty() && !pendingSetsCache) return
        val layersNow = ArrayList(pendingLayers)
        val setsCache = pendingSetsCache
        // The pending set is copied, then the background job is cancelled before rebuilding
        // synchronously.
        cancelRebuild()
        layersNow.forEach { rebuildLayerNow(it) }
        if (setsCache) cacheMatrix.set(viewMatrix)
        invalidate()
    }

    /** Queues [targets] for a background re-raster at the current view
     *  projection, rendered band-parallel. */
    private fun scheduleRebuild(targets: List<Layer>, setsCache: Boolean) {
        // Queues targets, together with anything already pending, for one background job,
        // replacing any earlier job.
        val w = width; val h = height
        if (w <= 0 || h <= 0) return
        // Wet layers and layers without a wanted cache are never queued.
        pendingLayers.addAll(targets.filter { it.wet == null && bitmapWanted(it) })
        if (setsCache) pendingSetsCache = true
        if (pendingLayers.isEmpty() && !pendingSetsCache) { invalidate(); return }   // nothing to rebuild
        // The new generation supersedes any job still running.
        val gen = ++rebuildGen
        // Snapshot what the worker reads.
        val vm = Matrix(viewMatrix)
        val dr = RectF(docRect)
        visibleDocRect(vm, w, h)
        // The worker reads only this snapshot: strokes, image, matrix and rev are taken on the UI
        // thread.
        val snaps = pendingLayers.map { l ->
            Snap(l, l.rev, ArrayList(l.strokes), l.image, Matrix(l.imageMatrix),
                l.spare.also { l.spare = null })   // the worker takes the spare bitmap over
        }
        val wantSets = pendingSetsCache
        rebuildBusy = true
        rebuildExec.execute {
            val bitmaps = ArrayList<Bitmap>(snaps.size)
            var ok = true
            try {
                for (s in snaps) {
                    // A newer job was queued, so the rest is skipped.
                    if (gen != rebuildGen) { ok = false; break }   // superseded: skip the rest
                    // A spare is reused only if it still matches the view size and is usable;
                    // otherwise it is recycled.
                    val recycled = s.spare?.takeIf { !it.isRecycled && it.isMutable
                        && it.width == w && it.height == h }
                    if (recycled != null) recycled.eraseColor(Color.TRANSPARENT)
                    else s.spare?.recycle()
                    val b = recycled ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    bitmaps += b
                    renderBands(b, w, h, vm, dr, s)
                }
            } catch (e: Throwable) { ok = false }
            // Results are installed (or discarded) on the main thread.
            post {
                rebuildBusy = false
                if (!ok || gen != rebuildGen) {
                    bitmaps.forEach(Bitmap::recycle)
                    // A failed current job falls back to a synchronous flush; stale jobs are
                    // covered by the newer one.
                    if (gen == rebuildGen) flushRebuild()   // drain; stale gens are already covered
                    return@post
                }
                // World guard: the install must still describe the
                // document that was snapshotted. Otherwise install is
                // dropped and the pending set re-rastered synchronously.
                val consistent = w == width && h == height &&
                    snaps.all { s -> layers.contains(s.layer) && s.layer.rev == s.rev
                        && s.layer.wet == null && s.layer.image === s.image &&
                        s.layer.imageMatrix == s.imgM }
                if (!consistent) {
                    bitmaps.forEach(Bitmap::recycle)
                    flushRebuild()
                    return@post
                }
                // The old cache becomes the spare for the next rebuild, and the previous spare is
                // recycled.
                snaps.forEachIndexed { i, s ->
                    s.layer.spare?.recycle()
                    s.layer.spare = s.layer.bitmap
                    s.layer.bitmap = bitmaps[i]; s.layer.canvas = Canvas(bitmaps[i])
                }
                pendingLayers.clear(); pendingSetsCache = false
                // The cache now matches the matrix the job rendered at, not necessarily the
                // current one; onDraw bridges the gap with delta.
                if (wantSets) cacheMatrix.set(vm)
                invalidate()
            }
        }
    }

    /** Renders [s] into [b] through [vm], split into clipped horizontal bands
     *  rendered in parallel. Every band sees the same stroke list. */
    private fun renderBands(b: Bitmap, w: Int, h: Int, vm: Matrix, dr: RectF, s: Snap) {
        // Renders one layer snapshot into b, split into horizontal bands for large jobs.
        val inv = Matrix(); val invertible = vm.invert(inv)
        // Only a tall view with 30 or more strokes is split; otherwise one band.
        val split = h >= 400 && s.strokes.size >= 30
        val n = if (split) 4 else 1
        val done = CountDownLatch(n)
        val err = AtomicReference<Throwable?>(null)
        fun band(j: Int) {
            // With h = 1000 and four bands the edges fall at 0, 250, 500, 750 and 1000.
            val y0 = (j * h.toLong() / n).toFloat(); val y1 = ((j + 1) * h.toLong() / n).toFloat()
            try {
                val c = Canvas(b)
                c.clipRect(0f, y0, w.toFloat(), y1)
                // Each band clips to its strip on screen, then to the page in document space.
                c.concat(vm); c.clipRect(dr)
                // Document-space cull rect for this band (bounds of the band
                // mapped by the inverse matrix).
                val docBand = RectF(0f, y0, w.toFloat(), y1)
                // The band's strip in document space, used to cull strokes; without an inverse
                // nothing is culled.
                if (invertible) inv.mapRect(docBand) else docBand.set(
                    -1e9f, -1e9f, 1e9f, 1e9f)
                s.image?.let { c.drawBitmap(it, s.imgM, rebuildPaint) }
                // Filled shapes always draw; other strokes only when their
                // bounds meet the band.
                for (e in s.strokes) {
                    if (e.fill != null || e.intersects(docBand)) StrokeRenderer.drawElement(c, e, dr)
                }
            } catch (e: Throwable) { err.compareAndSet(null, e) }
            finally { done.countDown() }
        }
        // Submit bands 0..n-2 to the workers, run the last inline so the
        // caller helps instead of idling.
        for (j in 0 until n - 1) bandExec.execute { band(j) }
        band(n - 1)
        // Waits for every band, including failed ones, since each counts down in finally.
        done.await()
        // The first band failure is rethrown on this thread.
        err.get()?.let { throw it }   // surfaces to the caller's try/catch
    }

    /** Document-space bounds of the [w]×[h] view area, or an unbounded rect
     *  when [vm] cannot be inverted. */
    private fun visibleDocRect(vm: Matrix, w: Int, h: Int): RectF {
        // The view rectangle mapped into document space; unbounded when the matrix cannot be
        // inverted.
        val r = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val inv = Matrix()
        if (vm.invert(inv)) {
            inv.mapRect(r)
            return r
        }
        r.set(-1e9f, -1e9f, 1e9f, 1e9f)
        return r
    }

    /**
     * Rasterizes one layer now at the current view; wet layers only repaint and unwanted layers
     * free their cache.
     */
    private fun rebuildLayerNow(l: Layer) {
        if (l.wet != null) { invalidate(); return }
        if (!bitmapWanted(l)) { freeBitmap(l); invalidate(); return }  // hidden = no memory
        if (canvasFor(l) == null) return
        // The whole cache is cleared before redrawing.
        l.bitmap!!.eraseColor(Color.TRANSPARENT)
        // Strokes outside the visible part of the document are culled.
        val vis = if (width > 0 && height > 0) visibleDocRect(viewMatrix, width, height) else null
        canvasFor(l)?.let { cv ->
            cv.save()
            cv.concat(viewMatrix)
            cv.clipRect(docRect)
            drawLayerDoc(cv, l, vis)
            cv.restore()
        }
        invalidate()
    }

    // Doc-space bounds of one stroke, padded = damage region.
    private fun strokeBounds(s: Stroke): RectF {
        // Bounds of the stroke's points padded by four widths plus 8; a size-12 stroke gets 56 on
        // each side.
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (p in s.points) {
            if (p.x < l) l = p.x; if (p.x > r) r = p.x
            if (p.y < t) t = p.y; if (p.y > b) b = p.y
        }
        // No points: an empty rect.
        if (l > r) return RectF()
        val pad = s.size * 4f + 8f
        return RectF(l - pad, t - pad, r + pad, b + pad)
    }

    /** After an on-canvas tweak: redraw only the damaged region of one layer.
     *  Falls back to rebuilding the whole layer when the cache is stale or a rebuild is pending. */
    private fun rebuildRegion(l: Layer, r: RectF) {
        // Redraws only the part of the cache under r. It falls back to a full rebuild when the
        // cache is missing, queued or drawn at a different matrix.
        if (l.wet != null || l.bitmap == null || l in pendingLayers || pendingSetsCache
            || cacheMatrix != viewMatrix) { rebuildLayer(l); return }
        val cv = l.canvas ?: run { rebuildLayer(l); return }
        val box = RectF(r)
        // A region off the page needs no redraw.
        if (!box.intersect(docRect)) return
        cv.save()
        cv.concat(viewMatrix)
        cv.clipRect(docRect)
        cv.clipRect(box)
        // The region is cleared, then the layer is redrawn with strokes culled to it.
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        drawLayerDoc(cv, l, box)
        cv.restore()
        invalidate()
    }

    /** One layer only: wet layers just repaint, uncached layers rebuild now, cached ones are scheduled. */
    private fun rebuildLayer(l: Layer) {
        // Wet layers only repaint, layers without a cache rasterize now, and cached layers are
        // queued in the background.
        if (l.wet != null) { invalidate(); return }
        if (l.bitmap == null) { rebuildLayerNow(l); return }
        scheduleRebuild(listOf(l), setsCache = false)
    }

    // Synchronous rebuild of every layer; afterwards the cache matches the current view.
    private fun rebuildAll() {
        // Cancels background work, rebuilds every layer synchronously and marks the cache as
        // matching the view.
        cancelRebuild()
        layers.forEach { rebuildLayerNow(it) }
        cacheMatrix.set(viewMatrix)
        invalidate()
    }
    /**
     * During gestures the rebuild runs in the background; with no caches at all there is nothing
     * to keep showing, so it runs synchronously.
     */
    private fun rebuildAllAsync() {
        if (layers.any { it.bitmap != null }) {
            scheduleRebuild(layers.toList(), setsCache = true)
        } else rebuildAll()   // no cached bitmaps to rebuild
    }

    /**
     * Dark backdrop with screen grid lines every 14 dp.
     */
    private fun drawBackground(canvas: Canvas) {
        canvas.drawColor(0xFF202020.toInt())
        // Backdrop grid lines are cached and rebuilt only when the view size changes.
        if (gridLines == null || gridW != width || gridH != height) {
            val step = 14f * resources.displayMetrics.density
            val pts = ArrayList<Float>()
            var x = step
            while (x < width) { pts += x; pts += 0f; pts += x; pts += height.toFloat(); x += step }
            var y = step
            while (y < height) { pts += 0f; pts += y; pts += width.toFloat(); pts += y; y += step }
            gridLines = pts.toFloatArray(); gridW = width; gridH = height
        }
        canvas.drawLines(gridLines!!, gridPaint)
    }

    /**
     * Draws the sheet in document space, or a checkerboard when the sheet is hidden.
     */
    private fun drawPaper(canvas: Canvas) {
        canvas.save(); canvas.concat(viewMatrix)
        if (paperVisible) {
            paperPaint.color = paperColor
            canvas.drawRect(docRect, paperPaint)
        } else {
            // Checker path is cached and rebuilt only when the doc size changes.
            if (checkerPath == null || checkerFor != docW * 100000f + docH) {
                val n = 64f
                val p = Path()
                val rows = kotlin.math.ceil(docH / n).toInt()
                for (j in 0 until rows) {
                    val cols = kotlin.math.ceil(docW / n).toInt()
                    for (i in 0 until cols) {
                        // 64-unit cells, filling only every other one; edge cells are cut at the
                        // page edge.
                        if ((i + j) % 2 != 0) p.addRect(i * n, j * n, kotlin.math.min((i + 1) * n, docW), kotlin.math.min((j + 1) * n, docH), Path.Direction.CW)
                    }
                }
                checkerPath = p; checkerFor = docW * 100000f + docH
            }
            paperPaint.color = 0xFFE6E6E6.toInt(); canvas.drawRect(docRect, paperPaint)
            paperPaint.color = 0xFFCFCFCF.toInt(); canvas.drawPath(checkerPath!!, paperPaint)
        }
        canvas.restore()
    }

    /**
     * Looks up the cached Xfermode for mode, creating it on first use.
     */
    private fun xf(mode: PorterDuff.Mode): PorterDuffXfermode =
        xfermodes.getOrPut(mode) { PorterDuffXfermode(mode) }

    /**
     * Draws backdrop, sheet, layers and overlays. The layer caches are drawn through delta, so
     * pans and zooms show at once before any rebuild lands.
     */
    override fun onDraw(canvas: Canvas) {
        drawBackground(canvas)
        drawPaper(canvas)
        // Everything cached is the whole doc at cacheMatrix; viewMatrix may have moved
        // since. delta maps it into the current view.
        cacheMatrix.invert(tmp); delta.set(viewMatrix); delta.preConcat(tmp)
        if (animCfg.enabled) {
            drawAnimLayers(canvas)
        } else {
        // Each layer starts a group; the clipping layers right after it are collected into group.
        var i = 0
        while (i < layers.size) {
            val l = layers[i]; i++
            group.clear()
            while (i < layers.size && layers[i].clipping) { group.add(layers[i]); i++ }
            if (l.visible) drawGroup(canvas, l, group)
        }
        }
        // The pixel grid draws over the layers.
        if (pixelCell > 0 && pixelGrid) drawPixelGrid(canvas)
        if (!sampling) drawLayerFlash(canvas)
        drawToolOverlay(canvas)
    }

    // Pixel-art grid: one line every pixelCell doc units, mapped to screen. Only drawn
    // once a cell measures at least 6 dp at the current zoom.
    private fun drawPixelGrid(canvas: Canvas) {
        // Zoom from the first matrix column.
        viewMatrix.getValues(values); val scale = hypot(values[0], values[3])
        val cell = pixelCell.toFloat()
        // Skipped while a cell is smaller than 6 dp on screen.
        if (scale * cell < 6f * resources.displayMetrics.density) return
        val cols = (docW / cell).toInt(); val rows = (docH / cell).toInt()
        // More than 1200 lines are not drawn.
        if (cols + rows > 1_200) return     // too dense to draw
        // Reused scratch buffer, grown only when needed.
        val need = (cols + rows + 2) * 4
        if (gridPts.size < need) gridPts = FloatArray(need)
        val pts = gridPts
        var n = 0
        for (cx in 0..cols) { val x = cx * cell; pts[n++] = x; pts[n++] = 0f; pts[n++] = x; pts[n++] = rows * cell }
        for (cy in 0..rows) { val y = cy * cell; pts[n++] = 0f; pts[n++] = y; pts[n++] = cols * cell; pts[n++] = y }
        // Endpoints are mapped to the screen in place.
        viewMatrix.mapPoints(pts, 0, pts, 0, n / 2)
        canvas.drawLines(pts, 0, n, pixelGridPaint)
    }

    // Animation pass: background runs under everything, then onion ghosts of neighbouring
    // frames, then the displayed frame, then foreground runs.
    private fun drawAnimLayers(canvas: Canvas) {
        // Splits the stack into runs of a base layer and its clipping layers.
        val runs = ArrayList<Pair<Layer, List<Layer>>>()
        var i = 0
        while (i < layers.size) {
            val l = layers[i]; i++
            val clips = ArrayList<Layer>()
            while (i < layers.size && layers[i].clipping) { clips.add(layers[i]); i++ }
            runs.add(l to clips)
        }
        val frames = frameLayers()
        val shown = displayFrame()
        val idx = frames.indexOf(shown)
        val conf = animCfg

        for ((base, clips) in runs) {
            if (base.role == AnimRole.BACKGROUND && base.visible) {
                drawGroup(canvas, base, clips)
            }
        }
        // Onion ghosts appear only while stopped and with at least one neighbour enabled.
        if (!animPlaying && idx >= 0 && (conf.onionBefore > 0 || conf.onionAfter > 0)) {
        for ((base, clips) in runs) {
            if (base.role != AnimRole.FRAME || base === shown) continue
            val slot = frames.indexOf(base) - idx
            val dist = kotlin.math.abs(slot)
            val edge = if (slot < 0) conf.onionBefore else conf.onionAfter
            // Only frames within onionBefore below or onionAfter above are ghosted.
            if (dist < 1 || dist > edge) continue
            // Opacity falls with distance: with onionOpacity 0.5 and edge 3, distances 1, 2, 3
            // give 0.5, about 0.41 and about 0.32.
            val opa = (conf.onionOpacity * (1f - (dist - 1) * 0.55f / edge)).coerceAtLeast(0.05f)
            drawGroup(canvas, base, clips, opa,
                if (conf.onionTint) { if (slot < 0) onionBeforeFilter else onionAfterFilter } else null)
        }
        }
        for ((base, clips) in runs) {
            if (base === shown && base.visible) drawGroup(canvas, base, clips)
        }
        for ((base, clips) in runs) {
            if (base.role == AnimRole.FOREGROUND && base.visible) {
                drawGroup(canvas, base, clips)
            }
        }
    }

    /**
     * Draws a base layer and its clipped layers, in an offscreen layer when alpha, blend mode, a
     * tint or clipped bitmaps need one.
     */
    private fun drawGroup(canvas: Canvas, base: Layer, clipped: List<Layer>,
                          alphaMul: Float = 1f, filter: ColorFilter? = null) {
        // An offscreen group is only needed when opacity, blend, visible clipped bitmaps
        // or a tint affect the result.
        val anyVisibleBitmap = clipped.any { it.visible && it.bitmap != null }
        // Base opacity times alphaMul below 1, a non-normal blend, a tint or a visible clipped
        // bitmap all need offscreen compositing.
        val needsGroup = base.opacity * alphaMul < 1f ||
            base.blend != LayerBlend.NORMAL || anyVisibleBitmap || filter != null
        val sc = if (needsGroup) {
            // Reused paint carries the group's alpha, blend mode and tint.
            layerPaint.alpha = (base.opacity * alphaMul * 255f).toInt().coerceIn(0, 255)
            layerPaint.xfermode = base.blend.mode?.let { xf(it) }
            // PorterDuff's MULTIPLY clears what is below where the layer is empty; BlendMode's keeps it.
            if (base.blend == LayerBlend.MULTIPLY && Build.VERSION.SDK_INT >= 29) layerPaint.blendMode = BlendMode.MULTIPLY
            layerPaint.colorFilter = filter
            canvas.saveLayer(null, layerPaint).also { layerPaint.colorFilter = null }
        } else -1
        drawLayerContent(canvas, base)
        for (cl in clipped) {
            if (!cl.visible) continue
            // Each clipped layer is drawn in its own layer with SRC_ATOP at its opacity.
            clipPaint.alpha = (cl.opacity * 255f).toInt().coerceIn(0, 255)
            val c = canvas.saveLayer(null, clipPaint)
            drawLayerContent(canvas, cl)
            canvas.restoreToCount(c)
        }
        if (needsGroup) canvas.restoreToCount(sc)
    }

    /**
     * Draws a layer's cached or wet content, plus any live stroke, replay stroke or reform preview
     * on it.
     */
    private fun drawLayerContent(canvas: Canvas, l: Layer) {
        if (l.wet != null) {
            drawWet(canvas, l)
            return
        }
        val b = l.bitmap ?: return
        // The cached bitmap is drawn through delta; the layer being transformed also gets the
        // live transform matrix.
        canvas.save()
        // The layer under transform is drawn through the live transform on top of delta.
        if (tool == Tool.TRANSFORM && l === tfLayer) canvas.concat(tfScreenMatrix())
        canvas.concat(delta)
        canvas.drawBitmap(b, 0f, 0f, cachePaint)
        canvas.restore()
        // Live reform preview.
        if (tool == Tool.REFORM && l === rfLayer) rfLive?.let { drawReformStroke(canvas, it) }
        val s = cur
        // Strokes that don't stamp directly onto the layer show their live, uncommitted
        // segments here.
        if (s != null && l === strokeLayer && !isDirect(s)) {
            // A translucent stroke is drawn into its own layer, together with liveBmp.
            val live = liveBmp
            val layered = s.opacity < 1f
            // A translucent stroke is drawn inside a saved layer at its opacity, together with the
            // chunks already held in liveBmp.
            val sc = if (layered) canvas.saveLayerAlpha(null, (s.opacity * 255f).toInt().coerceIn(0, 255)) else -1
            if (layered && live != null) canvas.drawBitmap(live, 0f, 0f, null)
            // Live segments are in doc space: map through viewMatrix and clip to the page.
            canvas.save(); canvas.concat(viewMatrix); canvas.clipRect(docRect)
            // From the first undrawn segment through the second-to-last one; a one-point stroke is
            // a dot.
            if (s.points.size == 1) StrokeRenderer.drawDot(canvas, s) else StrokeRenderer.drawSegments(canvas, s, curDrawn, s.points.size - 2)
            canvas.restore()
            if (layered) canvas.restoreToCount(sc)
        }
        // History replay draws the stroke it is replaying up to replayPartialN points.
        val rp = replayPartial
        if (rp != null && l === replayPartialLayer && !isDirect(rp)) {
            canvas.save(); canvas.concat(viewMatrix); canvas.clipRect(docRect)
            // A replay stroke shows as a dot until it has two points.
            if (replayPartialN < 2) StrokeRenderer.drawDot(canvas, rp) else StrokeRenderer.drawSegments(canvas, rp, 0, replayPartialN - 2)
            canvas.restore()
        }
    }

    // A stroke is "direct" if it stamps straight onto the layer bitmap: an eraser, or an
    // alpha-locked stroke.
    private fun isDirect(s: Stroke): Boolean = s.eraser || s.alphaLock

    // Palm rejection: a finger contact whose touchMajor exceeds about 20 mm counts as a palm.
    private val palmPx get() = 0.78740156f * resources.displayMetrics.xdpi   // 20 mm in px
    /**
     * The touch ellipse's major axis is compared with palmPx.
     */
    private fun isPalm(e: MotionEvent, idx: Int): Boolean = e.getTouchMajor(idx) > palmPx

    /**
     * Indices of finger pointers, leaving out pens, palms and the index exclude.
     */
    private fun fingerIndices(e: MotionEvent, exclude: Int): List<Int> {
        val out = ArrayList<Int>()
        for (i in 0 until e.pointerCount) {
            if (i == exclude) continue
            if (isPen(e.getToolType(i)) || isPalm(e, i)) continue
            out += i
        }
        return out
    }

    // Pen button double-tap: two presses within a short window fire
    // onPenDoubleTap. Some drivers only report buttonState flips, so the
    // generic motion event path listens too.

    fun penButtonEvent(time: Long) {
        // A second press 1..700 ms after the first fires the double tap and resets, so a third
        // press starts a new pair.
        if (lastPenBtnT != 0L && time - lastPenBtnT in 1..700L) {
            lastPenBtnT = 0L
            onPenDoubleTap?.invoke()
        } else lastPenBtnT = time
    }
    /**
     * Detects stylus button presses from explicit button events and from state flips from released
     * to pressed.
     */
    private fun trackPenButtons(e: MotionEvent) {
        // Only the two stylus buttons count.
        val st = e.buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or
            MotionEvent.BUTTON_STYLUS_SECONDARY)
        if (e.actionMasked == MotionEvent.ACTION_BUTTON_PRESS &&
            (e.actionButton and
                (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0) {
            lastBtnState = st; penButtonEvent(e.eventTime); return
        }
        // A change from no button to any button counts as one press.
        if (st != 0 && lastBtnState == 0) { lastBtnState = st; penButtonEvent(e.eventTime); return }
        lastBtnState = st
    }
    /**
     * Hover events also carry pen button presses.
     */
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (isPen(e.getToolType(0))) trackPenButtons(e)
        return super.onGenericMotionEvent(e)
    }
    // Pen hold → layer peek; finger hold → hold-to-pick that follows the
    // holding finger. Armed only when no tool is active.

    private fun armLongPress(e: MotionEvent, index: Int, pen: Boolean) {
        // Arms a long press only when no tool is active: 650 ms for a pen, 500 ms for a finger.
        cancelPickTimer()
        if (longPressPick && tool == Tool.NONE) {
            lpId = e.getPointerId(index); lpPen = pen
            lpX = e.getX(index); lpY = e.getY(index)
            lpHandler.postDelayed(lpRun, if (pen) 650L else 500L)
        }
    }
    /**
     * Disarms the long-press timer.
     */
    private fun cancelPickTimer() { lpHandler.removeCallbacks(lpRun); lpId = -1 }
    /**
     * Ends a hold-to-pick and hides the loupe.
     */
    private fun endHoldPick() {
        if (holdPick == MotionEvent.INVALID_POINTER_ID) return
        holdPick = MotionEvent.INVALID_POINTER_ID
        pickActive = false; invalidate()
    }
    /**
     * Fires the long press: any stroke or gesture is abandoned, a pen peeks the layer, a finger
     * starts hold-to-pick.
     */
    private fun fireLongPress() {
        if (lpId == -1) return
        val wasPen = lpPen; val wx = lpX; val wy = lpY
        lpId = -1
        // The strokes that began under the held finger or pen are discarded.
        if (strokeId != MotionEvent.INVALID_POINTER_ID) cancelStroke()
        if (gesturing) endGesture()
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        if (wasPen) peekLayerAt(wx, wy) else {
            // The finger that armed the timer now owns the pick.
            holdPick = lpIdSaved; pickAt(wx, wy); invalidate()
        }
    }

    /** Topmost visible layer with content (alpha above 12) at a screen point. */
    private fun layerAt(x: Float, y: Float): Layer? {
        // Finds the topmost visible layer whose pixel under the point has alpha above 12.
        val dp = docPoint(x, y)
        if (!docRect.contains(dp[0], dp[1])) return null
        for (i in layers.indices.reversed()) {
            val l = layers[i]
            if (!l.visible) continue
            val wet = l.wet
            if (wet != null) {
                val f = l.wetBmp?.get(l.wetFront) ?: continue
                // Document point scaled into simulation cells.
                val px = (dp[0] * wet.w / docW).toInt().coerceIn(0, f.width - 1)
                val py = (dp[1] * wet.h / docH).toInt().coerceIn(0, f.height - 1)
                if ((f.getPixel(px, py) ushr 24) > 12) return l
            } else {
                val src = l.bitmap ?: continue
                peekPt[0] = dp[0]; peekPt[1] = dp[1]
                // Maps the document point into the cache bitmap's pixels.
                cacheMatrix.mapPoints(peekPt)           // doc → layer bitmap px
                val px = peekPt[0].toInt(); val py = peekPt[1].toInt()
                if (px < 0 || py < 0 || px >= src.width || py >= src.height) continue
                if ((src.getPixel(px, py) ushr 24) > 12) return l
            }
        }
        return null
    }

    /** Long-press peek: select the topmost layer under the pen, flash its
     *  pixels with a ring at the touch point and show its name. */
    private fun peekLayerAt(x: Float, y: Float) {
        // Pending rebuilds are applied first, so the caches being read are current.
        flushRebuild()   // apply any deferred rebuild before reading pixels
        val pickedLayer = layerAt(x, y)
        if (pickedLayer == null) { notice("Burada çizim yok"); return }
        selectLayer(pickedLayer.id)
        flashLayer = pickedLayer; flashStart = System.currentTimeMillis()
        flashX = x; flashY = y
        notice("Katman: ${pickedLayer.name}")
        onLayerPeeked?.invoke(pickedLayer.id)
        invalidate()
    }

    /**
     * Pulses the peeked layer for 1600 ms and draws an expanding ring that fades out.
     */
    private fun drawLayerFlash(canvas: Canvas) {
        val fl = flashLayer ?: return
        val t = System.currentTimeMillis() - flashStart
        if (t > 1600) { flashLayer = null; return }   // auto-dismiss, selection stays
        if (!layers.contains(fl)) { flashLayer = null; return }
        val dm = resources.displayMetrics.density
        // The pulse repeats every 530 ms.
        val phase = (t % 530).toFloat() / 530f
        val pulse = kotlin.math.sin(phase * Math.PI).toFloat().coerceIn(0f, 1f)
        // Peak alpha is about 191.
        val alpha = (pulse * 0.75f * 255).toInt()
        // Redraw only this layer's own pixels through flashPaint at the pulse alpha.
        flashPaint.alpha = alpha
        val sc = canvas.saveLayer(null, flashPaint)
        drawLayerContent(canvas, fl)
        canvas.restoreToCount(sc)
        // Expanding ring at the touch point, fading out over the flash.
        flashRing.strokeWidth = 2.5f * dm
        flashRing.alpha = ((1f - t / 1600f) * 255).toInt().coerceIn(0, 255)
        // Ring radius grows from 14 dp to 38 dp over the flash.
        canvas.drawCircle(flashX, flashY, (14f + t / 1600f * 24f) * dm, flashRing)
        postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Stylus button state changes feed the double-tap detector.
        if (isPen(e.getToolType(e.actionIndex.coerceAtLeast(0)))) trackPenButtons(e)
        // A touch down stops replay; replay swallows every event.
        if (replaying) {
            // Any new touch stops replay.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) stopReplay()
            return true
        }
        // Playback swallows input, and a touch down stops it.
        if (animPlaying) {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) stopPlayback()
            return true
        }
        // Hold-to-pick routing: the holding finger keeps picking as it moves,
        // lifting it ends the hold, every other event is swallowed.
        if (holdPick != MotionEvent.INVALID_POINTER_ID) {
            // While a hold-pick runs, only the holding finger matters: moving it picks and lifting
            // it ends the pick.
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val idx = e.findPointerIndex(holdPick)
                    if (idx >= 0) { pickAt(e.getX(idx), e.getY(idx)); invalidate() }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { endHoldPick(); return true }
                MotionEvent.ACTION_POINTER_UP -> {
                    if (e.getPointerId(e.actionIndex) == holdPick) endHoldPick()
                    return true
                }
                else -> return true
            }
        }
        // Long-press bookkeeping; this pass never consumes the event.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                val t = e.getToolType(idx)
                // Only a lone, non-palm pointer arms the timer.
                if (e.pointerCount == 1 && !isPalm(e, idx)) {
                    lpIdSaved = e.getPointerId(idx)
                    armLongPress(e, idx, isPen(t))
                } else if (!isPen(t)) cancelPickTimer()
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving more than 7 dp, or losing the pointer, cancels the long press.
                if (lpId != -1) {
                    val i = e.findPointerIndex(lpId)
                    val slop = 7f * resources.displayMetrics.density
                    if (i < 0 || hypot((e.getX(i) - lpX).toDouble(),
                            (e.getY(i) - lpY).toDouble()).toFloat() > slop) cancelPickTimer()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> cancelPickTimer()
        }
        // Active tool session: captured before the drawing dispatch so no
        // tool gesture ever becomes a stroke.
        if (tool != Tool.NONE) {
            when (e.actionMasked) {
                // A tool gesture starts only at a primary down that is not a palm and while no
                // tool gesture runs.
                MotionEvent.ACTION_DOWN -> if (!isPalm(e, 0) && toolPointer == MotionEvent.INVALID_POINTER_ID) {
                    toolPointer = e.getPointerId(0); toolDown(e); return true
                }
                MotionEvent.ACTION_MOVE -> if (toolPointer != MotionEvent.INVALID_POINTER_ID) {
                    toolMove(e); return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (toolPointer != MotionEvent.INVALID_POINTER_ID) {
                    toolUp(e, e.actionMasked == MotionEvent.ACTION_CANCEL)
                    toolPointer = MotionEvent.INVALID_POINTER_ID
                    return true
                }
                // A second pointer abandons the tool gesture; the event falls through to the
                // drawing dispatch below.
                MotionEvent.ACTION_POINTER_DOWN -> if (toolPointer != MotionEvent.INVALID_POINTER_ID) {
                    toolCancel()
                }
            }
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                val t = e.getToolType(idx)
                // A pen ends any gesture and starts a stroke unless one is already running.
                if (isPen(t)) {
                    if (gesturing) endGesture()
                    if (strokeId == MotionEvent.INVALID_POINTER_ID)
                        beginStroke(e, idx, pen = true, eraserTool = t == MotionEvent.TOOL_TYPE_ERASER)
                } else if (!isPen(t) && !(strokeId != MotionEvent.INVALID_POINTER_ID && strokeByPen)) {
                    // Finger/palm while the pen is mid-stroke is rejected outright.
                    if (isPalm(e, idx)) { /* ignore */ } else {
                        // Counts fingers only, without pens and palms.
                        val fingers = fingerIndices(e, -1).size
                        // In stylus-only mode a finger can only pan, zoom and rotate.
                        if (stylusOnly) startGesture(e, -1)
                        else when {
                            // A single finger draws when finger drawing is allowed.
                            fingers == 1 -> beginStroke(e, idx, pen = false, false)
                            else -> {
                                // a second finger turns a finger stroke into a gesture
                                if (strokeId != MotionEvent.INVALID_POINTER_ID) cancelStroke()
                                startGesture(e, -1)
                            }
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when {
                    strokeId != MotionEvent.INVALID_POINTER_ID -> {
                        val idx = e.findPointerIndex(strokeId)
                        if (idx >= 0) addPoints(e, idx)
                    }
                    gesturing -> moveGesture(e)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = e.actionIndex
                // Lifting the stroke pointer ends the stroke.
                if (e.getPointerId(idx) == strokeId) {
                    endStroke()
                } else if (gesturing) {
                    // Fingers left after this one lifts.
                    val remaining = fingerIndices(e, idx)
                    // Down to one finger coming up → treat as a tap.
                    if (remaining.size < 2) endGesture(e.eventTime)
                    else startGesture(e, idx)   // remaining fingers re-anchor
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancel throws away the stroke and ends the gesture.
                if (strokeId != MotionEvent.INVALID_POINTER_ID) cancelStroke()
                if (gesturing) endGesture()
                return true
            }
        }
        return true
    }

    /** Starts a stroke on the active layer. Watercolor brushes draw on a wet
     *  layer, which is added when the active layer is not one. */
    private fun beginStroke(e: MotionEvent, index: Int, pen: Boolean, eraserTool: Boolean) {
        // Starts a stroke on the active layer; tools, hidden or locked layers, and erasing with
        // alpha lock are refused.
        if (tool != Tool.NONE) return
        onInteract?.invoke()
        // Pending rebuilds are applied first, because direct strokes draw into the cache straight
        // away.
        flushRebuild()
        val layer = active
        if (!layer.visible) { notice("Aktif katman gizli"); return }
        if (layer.locked) { notice("Katman kilitli"); return }
        val erasing = eraser || eraserTool
        if (erasing && layer.alphaLock) { notice("Alfa kilidi açıkken silinemez"); return }
        val strokeBrush = if (erasing) eraserBrush else brush
        val wetBrush = !erasing && strokeBrush.wet != 0
        // A wet brush on a non-wet layer first adds a wet layer, as its own undo step, and paints
        // there.
        val target = if (wetBrush && layer.wet == null) {
            addWetLayer()
            active
        } else layer
        // Adding the wet layer can fail on a cap; then nothing starts.
        if (wetBrush && target.wet == null) return
        if (target.wet != null) {
            // A wet layer accepts only wet brushes and the eraser.
            if (!wetBrush && !erasing) {
                notice("Suluboya katmanında yalnızca suluboya fırçaları çalışır")
                return
            }
            strokeLayer = target
            strokeId = e.getPointerId(index)
            strokeByPen = pen
            parent?.requestDisallowInterceptTouchEvent(true)
            // Asks for unbuffered input so that every sample arrives without batching.
            requestUnbufferedDispatch(e)
            viewMatrix.invert(inv)
            beginWetStroke(target, strokeBrush, erasing)
            wetPoint(e.getX(index), e.getY(index), e.getPressure(index))
            invalidate()
            return
        }
        strokeLayer = layer
        strokeId = e.getPointerId(index)
        strokeByPen = pen
        // The seed comes from the clock, so each stroke gets its own value.
        val stroke = Stroke(brushColor, brushSize, erasing, if (erasing) 1f else brushOpacity, null,
            if (erasing) eraserBrush else brush, System.nanoTime().toInt(),
            layer.alphaLock && !erasing, pixelCell)
        cur = stroke
        curDrawn = 0
        // Translucent strokes build up in the live buffer instead of the layer.
        if (!isDirect(stroke) && stroke.opacity < 1f) prepareLive()
        parent?.requestDisallowInterceptTouchEvent(true)
        requestUnbufferedDispatch(e)
        viewMatrix.invert(inv)
        // Records the first sample; appendPoint needs inv, inverted just above.
        appendPoint(e, index, -1)
        val started = cur!!
        // Direct strokes stamp their first dot into the cache at once.
        if (isDirect(started)) {
            canvasFor(layer)?.let { c ->
                c.save()
                c.concat(viewMatrix)
                c.clipRect(docRect)
                StrokeRenderer.drawDot(c, started, 0, true)
                c.restore()
            }
        }
        invalidate()
    }

    /** Clears the live buffer, or recreates it when the view size changed. */
    private fun prepareLive() {
        // Clears the live buffer, or recreates it when its size no longer matches the view.
        val bmp = liveBmp
        if (bmp != null && bmp.width == width && bmp.height == height) {
            bmp.eraseColor(0)
            return
        }
        bmp?.recycle()
        val created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        liveBmp = created
        liveCanvas = Canvas(created)
    }

    /**
     * Adds the samples of a move event to the stroke and draws what is ready.
     */
    private fun addPoints(e: MotionEvent, index: Int) {
        if (wetLayerCur != null) { addWetPoints(e, index); return }
        val stroke = cur ?: return
        viewMatrix.invert(inv)
        for (h in 0 until e.historySize) appendPoint(e, index, h)
        appendPoint(e, index, -1)
        val size = stroke.points.size
        if (isDirect(stroke)) {
            // Direct strokes go straight to the layer, segment by segment.
            val last = size - 2
            if (size >= 2 && curDrawn <= last) {
                canvasFor(strokeLayer)?.let { c ->
                    c.save()
                    c.concat(viewMatrix)
                    c.clipRect(docRect)
                    StrokeRenderer.drawSegments(c, stroke, curDrawn, last, true)
                    c.restore()
                }
                // Every segment up to the newest point is now in the cache.
                curDrawn = size - 1
            }
        } else {
            // Other strokes are rendered in chunks of at least LIVE_CHUNK segments.
            val last = size - 3
            if (last >= curDrawn && last - curDrawn + 1 >= LIVE_CHUNK) {
                // Opaque strokes go straight to the layer cache; translucent ones to liveBmp.
                if (stroke.opacity >= 1f) {
                    canvasFor(strokeLayer)?.let { c ->
                        c.save()
                        c.concat(viewMatrix)
                        c.clipRect(docRect)
                        StrokeRenderer.drawSegments(c, stroke, curDrawn, last)
                        c.restore()
                    }
                } else {
                    liveCanvas?.let { c ->
                        c.save()
                        c.concat(viewMatrix)
                        c.clipRect(docRect)
                        StrokeRenderer.drawSegments(c, stroke, curDrawn, last)
                        c.restore()
                    }
                }
                // Everything but the held-back segment is drawn.
                curDrawn = size - 2
            }
        }
        invalidate()
    }

    // history
    private class Command(
        val undo: () -> Unit,
        val redo: () -> Unit,
        val bytes: Long = 0L,
    ) {
        /**
         * Label shown in the history list; set by commit.
         */
        var label: String = ""           // human-readable action
        // Set for vector strokes: the stroke and the layer it was added to.
        var stroke: Stroke? = null
        /**
         * Set only on vector stroke commands, so replay can draw the stroke out.
         */
        var strokeLayer: Layer? = null
    }

    /**
     * Converts one sample to a stroke point, passing it through streamline and the stabilizer in
     * screen space before mapping it to the document.
     */
    private fun appendPoint(e: MotionEvent, index: Int, h: Int) {
        val cur = this.cur ?: return
        var x: Float
        var y: Float
        val pressure: Float
        val tilt: Float
        val t: Long
        // h < 0: the current sample, otherwise historical sample h
        if (h < 0) {
            x = e.getX(index)
            y = e.getY(index)
            pressure = e.getPressure(index)
            tilt = e.getAxisValue(MotionEvent.AXIS_TILT, index)
            t = e.eventTime
        } else {
            x = e.getHistoricalX(index, h)
            y = e.getHistoricalY(index, h)
            pressure = e.getHistoricalPressure(index, h)
            tilt = e.getHistoricalAxisValue(MotionEvent.AXIS_TILT, index, h)
            t = e.getHistoricalEventTime(h)
        }
        // Fingers draw at a fixed pressure of 0.7.
        var p = if (strokeByPen) pressure else 0.7f
        lastRawX = x
        lastRawY = y
        lastRawTilt = tilt
        lastRawT = t
        if (streamline > 0.01f) {
            // The first point seeds both filter stages at the raw position.
            if (cur.points.isEmpty()) {
                slX = x
                slY = y
                slP = p
                slT = t
                sl2X = x
                sl2Y = y
            } else {
                streamStep(x, y, p, t)
                // The second-stage output is used.
                x = sl2X
                y = sl2Y
                p = slP
            }
        }
        // Stored pressure is the smoothed pressure when streamline is on.
        lastRawP = p
        if (stabilizer > 0.01f && cur.points.isNotEmpty()) {
            // e.g. stabilizer 1 moves only 8% of the way toward each new sample.
            val follow = 1f - stabilizer * 0.92f
            x = (x - smX) * follow + smX
            smX = x
            y = (y - smY) * follow + smY
            smY = y
        } else {
            smX = x
            smY = y
        }
        pt[0] = x
        pt[1] = y
        // Maps through inv, which the caller inverts before adding samples.
        inv.mapPoints(pt)
        cur.points.add(StrokePoint(pt[0], pt[1], lastRawP, tilt, t))
    }

    // Two chained low-pass passes whose cutoff rises with pen speed and falls with streamline.
    private fun streamStep(x: Float, y: Float, rawP: Float, t: Long) {
        // Time step in seconds, at least 1 ms.
        val dt = (t - slT).coerceAtLeast(1L) / 1000f
        val strength = streamline.coerceIn(0f, 1f)
        val speed = hypot(x - slX, y - slY) / dt
        val loose = 1f - strength
        // One-pole low-pass with alpha = dt / (RC + dt) and RC = 1 / (2π·fc). Cutoff fc is
        // 9·loose³ + 0.12 + 0.0035·speed; streamline 0.5 at rest and 16 ms gives alpha ≈ 0.11.
        val alpha = dt / (1f / ((9f * loose * loose * loose + 0.12f + speed * 0.0035f) * 6.2831855f) + dt)
        slX += (x - slX) * alpha
        slY += (y - slY) * alpha
        sl2X += (slX - sl2X) * alpha
        sl2Y += (slY - sl2Y) * alpha
        // Pressure takes 15% to 100% of each step, depending on strength, never under 5%.
        slP += (rawP - slP) * (1f - strength * 0.85f).coerceIn(0.05f, 1f)
        slT = t
    }

    /**
     * Finishes the stroke: the tail catches up with the raw position, the stroke may be cleaned,
     * then it is committed or baked and its undo step recorded.
     */
    private fun endStroke() {
        opLabel = "F\u0131r\u00e7a darbesi"
        if (wetLayerCur != null) {
            endWetStroke()
            return
        }
        val cur = this.cur ?: return
        var cleaned = false
        // Up to 90 synthetic 8 ms steps pull the smoothed tail to within 1.5 px of the raw end.
        if (streamline > 0.01f && cur.points.isNotEmpty()) {
            // Let the smoothed position catch up with the last raw pen position.
            viewMatrix.invert(inv)
            var t = lastRawT
            var i = 0
            while (i < 90 && hypot(lastRawX - sl2X, lastRawY - sl2Y) > 1.5f) {
                t += 8L
                streamStep(lastRawX, lastRawY, lastRawP, t)
                pt[0] = sl2X
                pt[1] = sl2Y
                inv.mapPoints(pt)
                cur.points.add(StrokePoint(pt[0], pt[1], lastRawP, lastRawTilt, t))
                i++
            }
        }
        // With any smoothing, the raw end point is appended if it still differs.
        if ((stabilizer > 0.01f || streamline > 0.01f) && cur.points.isNotEmpty()) {
            viewMatrix.invert(inv)
            pt[0] = lastRawX
            pt[1] = lastRawY
            inv.mapPoints(pt)
            val last = cur.points.last()
            if (hypot(pt[0] - last.x, pt[1] - last.y) > 0.5f) {
                cur.points.add(StrokePoint(pt[0], pt[1], lastRawP, lastRawTilt, lastRawT))
            }
        }
        // Bounds before cleaning; they are united with the final ones so the region rebuild covers
        // both.
        val bounds = strokeBounds(cur)
        // Pixel-art and direct strokes are never cleaned.
        if (autoCorrect > 0.01f && !isDirect(cur) && cur.cell == 0 && cur.points.size >= 4) {
            viewMatrix.getValues(values)
            val scale = hypot(values[0], values[3]).coerceAtLeast(0.01f)
            cleaned = StrokeCleaner.clean(cur.points, autoCorrect, scale)
        }
        val layer = strokeLayer
        val size = cur.points.size
        // Raster documents bake the stroke and get a patch command; vector documents keep it as an
        // element.
        val command = if (raster) bakeStroke(layer, cur) else null
        if (!raster) {
            layer.strokes.add(cur)
            layer.rev++
        }
        // Finish drawing what the live stroke has not drawn to the layer cache yet.
        if (cur.alphaLock) {
            rebuildLayer(layer)
        } else if (!cur.eraser) {
            // Translucent strokes are drawn once at the end at their opacity.
            if (cur.opacity < 1f) {
                val canvas = canvasFor(layer)
                if (canvas != null) {
                    canvas.save()
                    canvas.concat(viewMatrix)
                    canvas.clipRect(docRect)
                    StrokeRenderer.drawElement(canvas, cur, docRect)
                    canvas.restore()
                }
            } else if (!cleaned) {
                if (size == 1) {
                    val canvas = canvasFor(layer)
                    if (canvas != null) {
                        canvas.save()
                        canvas.concat(viewMatrix)
                        canvas.clipRect(docRect)
                        StrokeRenderer.drawDot(canvas, cur)
                        canvas.restore()
                    }
                } else {
                    val lastSegment = size - 2
                    if (curDrawn <= lastSegment) {
                        val canvas = canvasFor(layer)
                        if (canvas != null) {
                            canvas.save()
                            canvas.concat(viewMatrix)
                            canvas.clipRect(docRect)
                            StrokeRenderer.drawSegments(canvas, cur, curDrawn, lastSegment)
                            canvas.restore()
                        }
                    }
                }
            }
        }
        this.cur = null
        strokeId = -1
        // Bounds after cleaning, the region undo and redo will refresh.
        val finalBounds = strokeBounds(cur)
        bounds.union(finalBounds)
        // Cleaned or unionable strokes need a region rebuild over both bounds.
        if (cleaned || size > 1 && StrokeRenderer.isUnionable(cur)) {
            rebuildRegion(layer, bounds)
        }
        if (raster) {
            if (command != null) commit(command)
        } else {
            val strokeCommand = Command(
                undo = {
                    layer.strokes.remove(cur)
                    layer.rev++
                    rebuildRegion(layer, finalBounds)
                },
                redo = {
                    layer.strokes.add(cur)
                    layer.rev++
                    rebuildRegion(layer, finalBounds)
                },
            )
            // Kept so that replay can draw the stroke out.
            strokeCommand.stroke = cur
            strokeCommand.strokeLayer = layer
            commit(strokeCommand)
        }
        if (!cur.eraser) {
            onColorUsed?.invoke(cur.color)
        }
        // With auto-new on, each finished non-eraser stroke on a frame adds the next frame.
        if (animCfg.enabled && animCfg.autoNew && layer.role == AnimRole.FRAME && !cur.eraser) {
            addFrame()
        }
    }

    /**
     * Abandons the stroke without history; the region it touched is redrawn without it.
     */
    private fun cancelStroke() {
        if (wetLayerCur != null) {
            cancelWetStroke()
            return
        }
        val cur = this.cur
        this.cur = null
        strokeId = -1
        if (cur != null && cur.points.isNotEmpty()) {
            rebuildRegion(strokeLayer, strokeBounds(cur))
            return
        }
        rebuildLayer(strokeLayer)
    }

    /**
     * Starts or re-anchors a gesture; needs at least two fingers.
     */
    private fun startGesture(e: MotionEvent, exclude: Int) {
        val fingers = fingerIndices(e, exclude)
        if (fingers.size < 2) return
        // Per-gesture stats are reset only when a new gesture starts.
        if (!gesturing) {
            onInteract?.invoke()
            gesturing = true
            gestureStart = e.eventTime
            gestureStartMatrix.set(viewMatrix)
            gesturePeak = 0
            gestureTravel = 0f
        }
        gesturePeak = maxOf(gesturePeak, fingers.size)
        val m = measure(e, fingers)
        lastCx = m[0]
        lastCy = m[1]
        lastDist = m[2]
        lastAng = m[3]
    }

    // [centroid x, centroid y, distance and angle (degrees) between the first two fingers]
    private fun measure(e: MotionEvent, fingers: List<Int>): FloatArray {
        // Centroid of all fingers; spread and angle come from the first two.
        var sumX = 0f
        var sumY = 0f
        for (i in fingers) {
            sumX += e.getX(i)
            sumY += e.getY(i)
        }
        val dist = if (fingers.size >= 2)
            hypot(e.getX(fingers[0]) - e.getX(fingers[1]), e.getY(fingers[0]) - e.getY(fingers[1]))
        else 0f
        val angle = if (fingers.size >= 2)
            Math.toDegrees(
                atan2(
                    (e.getY(fingers[1]) - e.getY(fingers[0])).toDouble(),
                    (e.getX(fingers[1]) - e.getX(fingers[0])).toDouble()
                )
            ).toFloat()
        else 0f
        return floatArrayOf(sumX / fingers.size, sumY / fingers.size, dist, angle)
    }

    /**
     * Applies the change since the last event: pan by the centroid, zoom and rotate about it.
     */
    private fun moveGesture(e: MotionEvent) {
        val fingers = fingerIndices(e, -1)
        if (fingers.isEmpty()) return
        val m = measure(e, fingers)
        // With a zero spread the angle cannot be trusted, so rotation is skipped.
        var dAng = if (lastDist > 0f && m[2] > 0f) m[3] - lastAng else 0f
        while (dAng > 180f) dAng -= 360f
        while (dAng < -180f) dAng += 360f
        gestureTravel += abs(m[0] - lastCx) + abs(m[1] - lastCy) + abs(m[2] - lastDist) + abs(dAng) * 2f
        if (gestureTravel >= 24f) userMoved = true
        viewMatrix.postTranslate(m[0] - lastCx, m[1] - lastCy)
        if (lastDist > 0f && m[2] > 0f) {
            val ratio = m[2] / lastDist
            viewMatrix.getValues(values)
            val newScale = hypot(values[0], values[3]) * ratio
            // Zoom is kept within 0.05..40; a step past that is dropped while pan and rotation
            // still apply.
            if (newScale in 0.05f..40f) {
                viewMatrix.postScale(ratio, ratio, m[0], m[1])
            }
            if (dAng != 0f) {
                viewMatrix.postRotate(dAng, m[0], m[1])
            }
        }
        lastCx = m[0]
        lastCy = m[1]
        lastDist = m[2]
        lastAng = m[3]
        // Throttle cache rebuilds during the gesture to one per 90 ms.
        val now = System.nanoTime()
        // Background rebuilds start at most every 90 ms, and never while one is running.
        if (!rebuildBusy && now - lastGestureRebuild > 90_000_000L) {
            lastGestureRebuild = now
            rebuildAllAsync()
        }
        invalidate()
    }

    /**
     * Ends a gesture; a short, nearly still tap undoes with two fingers or redoes with three.
     */
    private fun endGesture(tapTime: Long = -1L) {
        gesturing = false
        // A tap lasts under 350 ms and travels under 30 px.
        val tap = tapTime >= 0L && tapTime - gestureStart < 350L && gestureTravel < 30f
        val twoFingerTap = tap && gesturePeak == 2
        val threeFingerTap = tap && gesturePeak >= 3
        if (twoFingerTap || threeFingerTap) {
            // A tap puts back the view as it was when the gesture started.
            viewMatrix.set(gestureStartMatrix)
        }
        if (!twoFingerTap && !threeFingerTap) {
            snapRotation()
        }
        // The caches are rebuilt unless the view is back at cacheMatrix after a tap.
        if (!twoFingerTap && !threeFingerTap || viewMatrix != cacheMatrix) {
            rebuildAllAsync()
        }
        if (threeFingerTap) {
            if (canRedo) redo()
        } else if (twoFingerTap && canUndo) {
            undo()
        }
        onChanged?.invoke()
    }

    /**
     * The stylus tip and the stylus eraser both count as a pen.
     */
    private fun isPen(type: Int): Boolean =
        type == MotionEvent.TOOL_TYPE_STYLUS || type == MotionEvent.TOOL_TYPE_ERASER

    /**
     * What a background rebuild reads, taken on the UI thread, plus the spare bitmap it may reuse.
     */
    private class Snap(
        val layer: Layer,
        val rev: Int,
        val strokes: List<Stroke>,
        val image: Bitmap?,
        val imgM: Matrix,
        val spare: Bitmap?,
    )

    /**
     * Simulation thread: steps every active wet layer, renders it to its back buffer and flips;
     * when all are idle it waits.
     */
    private inner class WetEngine : Thread("wet-sim") {
        @Volatile var running = true

        /**
         * Runs until stopEngine clears running.
         */
        override fun run() {
            while (running) {
                var stepped = false
                // Iterates a snapshot of the copy-on-write registry.
                for (layer in wetRegistry) {
                    val wet = layer.wet ?: continue
                    val pixels = layer.wetPixels ?: continue
                    val bitmaps = layer.wetBmp ?: continue
                    synchronized(wet) {
                        // Each layer is stepped and rendered under its simulation lock; settled
                        // simulations are skipped.
                        if (wet.active) {
                            wet.step(wetParams, tiltX, tiltY)
                            wet.render(pixels, wetParams)
                            // Render into the back buffer, then flip it to the front.
                            val back = 1 - layer.wetFront
                            bitmaps[back].setPixels(pixels, 0, wet.w, 0, 0, wet.w, wet.h)
                            layer.wetFront = back
                            stepped = true
                        }
                    }
                }
                // Redraws once per pass in which any layer changed.
                if (stepped) postInvalidateOnAnimation()
                try {
                    if (stepped) {
                        // About 50 steps a second while paint moves.
                        Thread.sleep(20L)
                        continue
                    }
                    // Idle: wait for a wake-up, or poll again after 400 ms.
                    wake.tryAcquire(400L, TimeUnit.MILLISECONDS)
                    // Extra permits are dropped, so several wake-ups cause a single pass.
                    wake.drainPermits()
                } catch (e: InterruptedException) {
                }
            }
        }
    }

    companion object {
        /**
         * Layer cap in vector mode, and the upper bound of the raster cap.
         */
        const val MAX_LAYERS = 200
        /**
         * Byte budget commit applies to the undo stack; commands without a byte count do not add
         * to it.
         */
        const val UNDO_BYTES_LIMIT = 167772160L
    }
}
