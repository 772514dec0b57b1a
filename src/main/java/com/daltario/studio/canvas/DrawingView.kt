package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import com.daltario.studio.edit.Affine
import com.daltario.studio.edit.Selection
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/**
 * The drawing canvas: a document of layers with undo/redo history and history replay.
 */
class DrawingView @JvmOverloads constructor(
    context: Context,
) : View(context) {

    private class SnapHolder(var pre: WetSnapshot?, var post: WetSnapshot?)

    private var animPlaying = false
    private var autoCorrect = 0f
    private var checkerFor = 0f
    private var checkerPath: Path? = null
    private var cur: Stroke? = null
    private var curDrawn = 0
    private var dragCur: FloatArray? = null
    private var dragStart: FloatArray? = null
    private var engine: WetEngine? = null
    private var eraser = false
    private var flashLayer: Layer? = null
    private var flashStart = 0L
    private var flashX = 0f
    private var flashY = 0f
    private var floatMove: Pair<Layer, Layer>? = null
    private var gesturePeak = 0
    private var gestureStart = 0L
    private var gestureTravel = 0f
    private var gesturing = false
    private var gridH = 0
    private var gridLines: FloatArray? = null
    private var gridW = 0
    private var insetB = 0
    private var insetL = 0
    private var insetR = 0
    private var insetT = 0
    private var lastAng = 0f
    private var lastBtnState = 0
    private var lastCx = 0f
    private var lastCy = 0f
    private var lastDist = 0f
    private var lastFrame: Layer? = null
    private var lastGestureRebuild = 0L
    private var lastNotice = 0L
    private var lastPenBtnT = 0L
    private var lastRawP = 0f
    private var lastRawT = 0L
    private var lastRawTilt = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var liveBmp: Bitmap? = null
    private var liveCanvas: Canvas? = null
    private var lpPen = false
    private var lpX = 0f
    private var lpY = 0f
    var onChanged: (() -> Unit)? = null
    var onColorPicked: ((Int) -> Unit)? = null
    var onColorUsed: ((Int) -> Unit)? = null
    var onInteract: (() -> Unit)? = null
    var onLayerPeeked: ((Int) -> Unit)? = null
    var onPenDoubleTap: (() -> Unit)? = null
    var onPlayFrame: ((Int) -> Unit)? = null
    var onReplayProgress: ((Int, Int) -> Unit)? = null
    private var pendingSetsCache = false
    private var pickActive = false
    private var pickColor = 0
    private var pickX = 0f
    private var pickY = 0f
    private var playLayer: Layer? = null
    private var playTick = 0
    @Volatile
    private var rebuildBusy = false
    private var rebuildGen = 0
    private var replayEnd = 0
    private var replayPartial: Stroke? = null
    private var replayPartialLayer: Layer? = null
    private var replayPartialN = 0
    private var replayPhaseAt = 0L
    var replaying = false; private set
    private var rfIndex = 0
    private var rfLayer: Layer? = null
    private var rfLive: Stroke? = null
    private var rfMode = 0
    private var rfOld: Stroke? = null
    private var rfS0 = 0f
    private var rfStartX = 0f
    private var rfStartY = 0f
    private var rfTol = 0f
    private var rfTotal = 0f
    private var rfX = 0f
    private var rfY = 0f
    private var sampling = false
    private var selPath: Path? = null
    private var selection: Selection? = null
    private var sl2X = 0f
    private var sl2Y = 0f
    private var slP = 0f
    private var slT = 0L
    private var slX = 0f
    private var slY = 0f
    private var smX = 0f
    private var smY = 0f
    var stabilizer = 0f
    var streamline = 0f
    private var strokeByPen = false
    private var tfBefore: FloatArray? = null
    private var tfLast: FloatArray? = null
    private var tfLayer: Layer? = null
    var tiltFlow = false
    @Volatile
    private var tiltX = 0f
    @Volatile
    private var tiltY = 0f
    private var toolDownX = 0f
    private var toolDownY = 0f
    private var toolMoved = false
    private var transformMode = false
    private var userMoved = false
    private var wetLastP = 0f
    private var wetLastY = 0f
    private var wetLayerCur: Layer? = null
    private var wetPre: WetSnapshot? = null

    var raster = false;     private set

    /** Layer cap: fixed in vector mode; in raster mode a byte budget divided by one RGBA layer's size,
     *  never below 3. */
    val maxLayers: Int get() = if (!raster) MAX_LAYERS else
        (251658240L / (docW.toLong() * docH.toLong() * 4L).coerceAtLeast(1L)).toInt().coerceIn(3, MAX_LAYERS)

    /**
     * With the default 2048×1536 document one raster layer takes 2048·1536·4 = 12,582,912 bytes,
     * so maxLayers allows 251,658,240 / 12,582,912 = 20 layers.
     */
    var docW = 2048f; private set
    var docH = 1536f; private set
    private val docRect = RectF(0f, 0f, 2048f, 1536f)
    /**
     * docRect mirrors docW and docH, so the size is only changed here to keep all three in step.
     */
    private fun setDocSize(w: Int, h: Int) { docW = w.toFloat(); docH = h.toFloat(); docRect.set(0f, 0f, docW, docH) }

    var pixelCell = 0; private set
    var pixelGrid = true; private set

    fun setPixelMode(cell: Int, grid: Boolean = pixelGrid) {
        // Values outside 0..512 are clamped, not rejected.
        pixelCell = cell.coerceIn(0, 512)
        pixelGrid = grid
        notifyChanged()
    }

    var stylusOnly = true

    private var brush: Brush = Brush.ROUND
    private var eraserBrush: Brush = Brush.ROUND
    var brushSize = 12f
    var brushColor = 0xFF000000.toInt()
    var brushOpacity = 1f

    var paperColor = 0xFFFFFFFF.toInt()
    var paperVisible = true

    private val layers = ArrayList<Layer>()
    private var nextId = 1
    private var nameCounter = 1
    private var active: Layer = newLayer().also { layers.add(it) }
    private val undoStack = ArrayList<Command>()
    private val redoStack = ArrayList<Command>()
    private var opLabel = ""
    var replaySpeed = 1f

    /** Replays redo history one command per phase; a stroke command is first drawn out over its
     *  recorded duration before it is applied. */
    private val replayTick = object : Runnable {
        override fun run() {
            if (!replaying) return
            // Replay ends once the undo stack reaches replayEnd, the history position chosen when
            // replay began.
            if (undoStack.size >= replayEnd) { stopReplay(); return }
            // The command to redo next is the top of the redo stack.
            val command = redoStack.lastOrNull()
            // If redo history runs out early, the end is pulled back to the current position so
            // the progress callback reports a finished replay.
            if (command == null) {
                replayEnd = undoStack.size
                stopReplay()
                return
            }
            val now = SystemClock.uptimeMillis()
            // Speed is clamped so a zero or huge value cannot make a phase infinitely long or
            // zero-length.
            val speed = replaySpeed.coerceIn(0.25f, 32f)
            val stroke = command.stroke
            val layer = command.strokeLayer
            // Only vector strokes with more than one point, on a layer still in the document, are
            // drawn out; everything else is applied at once.
            val animate = stroke != null && layer != null && !raster &&
                stroke.points.size > 1 && layers.contains(layer)
            // Before replayPhaseAt the tick does nothing, which gives the pause between commands.
            if (now >= replayPhaseAt) {
                var drawing = false
                if (animate) {
                    val points = stroke!!.points
                    val t0 = points.first().time
                    val span = (points.last().time - t0).toFloat()
                    // Use recorded timestamps only when the stroke has a meaningful duration.
                    val timed = span >= 40f
                    // The duration is clamped before the speed is applied. A 30-point stroke
                    // without timing gives 240 ms, or 120 ms at speed 2; a 20-second recorded
                    // stroke is capped at 6000 ms.
                    val duration = (if (timed) span else points.size * 8f).coerceIn(120f, 6000f) / speed
                    // Progress is measured from the phase start, so a stroke begins drawing right
                    // after the previous pause ends.
                    val progress = ((now - replayPhaseAt) / duration).coerceIn(0f, 1f)
                    if (progress < 1f) {
                        val n: Int
                        if (timed) {
                            val until = progress * span
                            var i = 1
                            // Counts the points recorded up to the elapsed recorded time; starting
                            // at 1 means the first point always shows.
                            while (i < points.size && points[i].time - t0 <= until) i++
                            n = i
                        } else {
                            n = (progress * points.size).toInt()
                        }
                        // Untimed progress near 0 gives n = 0, so n is raised to at least one
                        // point.
                        showPartial(layer!!, stroke, n.coerceIn(1, points.size))
                        drawing = true
                    }
                }
                // Reached when the stroke has fully drawn out or was never animated: the partial
                // preview is dropped and the real command is redone.
                if (!drawing) {
                    clearPartial()
                    // Redoes exactly one command.
                    stepHistoryTo(undoStack.size + 1)
                    flushRebuild()
                    notifyChanged()
                    onReplayProgress?.invoke(undoStack.size, historyCount)
                    // The pause after a command is 180 ms for an animated stroke and 450 ms
                    // otherwise, divided by speed; at speed 4 that is 45 ms or 112 ms.
                    replayPhaseAt = now + ((if (animate) 180L else 450L) / speed).toLong()
                }
            }
            // Checked again after a step so no extra frame is scheduled once the end is reached.
            if (undoStack.size >= replayEnd) { stopReplay(); return }
            // Polls at about 60 frames per second while replay runs.
            postDelayed(this, 16L)
        }
    }

    /**
     * A daemon thread does not keep the process alive on exit.
     */
    private val thumbExec = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "thumb").apply { isDaemon = true }
    }

    private val wetParams = WetParams()
    private val wetRegistry = CopyOnWriteArrayList<Layer>()
    /**
     * Starts with no permits, so an acquire blocks until something releases.
     */
    private val wake = Semaphore(0)
    private var wetCounter = 1
    private val wetPaint = Paint().apply { isFilterBitmap = true }

    /** Turns accelerometer gravity into screen-space tilt for the current display rotation. */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(ev: SensorEvent) {
            val ax = ev.values[0]
            val ay = ev.values[1]
            val x: Float
            val y: Float
            // Remaps the device's x/y acceleration to screen axes for each display rotation; with
            // no display the view assumes ROTATION_0.
            when (display?.rotation ?: Surface.ROTATION_0) {
                Surface.ROTATION_90 -> { x = ay; y = ax }
                Surface.ROTATION_180 -> { x = ax; y = -ay }
                Surface.ROTATION_270 -> { x = -ay; y = -ax }
                else -> { x = -ax; y = ay }
            }
            // Dividing by standard gravity (9.8) maps a full tilt to ±1; stronger readings from
            // shaking are clamped.
            tiltX = (x / 9.8f).coerceIn(-1f, 1f)
            tiltY = (y / 9.8f).coerceIn(-1f, 1f)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    private var wetMode = 1
    private var wetBrush: Brush = Brush.ROUND
    private var wetLastX = Float.NaN
    private val wetAbs = FloatArray(3)
    private val snapHolders = ArrayList<SnapHolder>()
    private val imagePaint = Paint().apply { isFilterBitmap = true; isAntiAlias = true }
    private val rasterPaint = Paint().apply { isFilterBitmap = true; isAntiAlias = true }
    private var animCfg = AnimConfig(false, 0, null, 0, 0, 0f, false, false, 255, null)
    private var playDir = 1
    /**
     * SRC_IN with a color filter replaces every pixel's color with the filter color and keeps its
     * alpha, so onion frames show as solid tints.
     */
    private val onionBeforeFilter = PorterDuffColorFilter(-45747, PorterDuff.Mode.SRC_IN)
    private val onionAfterFilter = PorterDuffColorFilter(-12723068, PorterDuff.Mode.SRC_IN)
    private val playRunnable = Runnable { stepPlayback() }
    private var tool = Tool.NONE
    private var selShape = SelShape.LASSO
    private var selOp = SelOp.REPLACE
    private val lassoPts = ArrayList<Float>()
    private val polyPts = ArrayList<Float>()
    private var toolPointer = -1
    private val antWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -1 }
    private val antDark = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -14671840 }
    private val boxLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -11688961 }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = -1 }
    private val handleLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -11688961 }
    private val rotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = -11688961 }
    private val scratchPath = Path()
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xCCFFC247.toInt()
    }
    private var rfBase: List<StrokePoint> = emptyList()
    private var rfCum = FloatArray(0)
    private var rfPRef = 1f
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
     * A one-pixel target: drawing into it through sampleCanvas leaves a single ARGB value to read
     * back.
     */
    private val sampleBmp: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private val sampleCanvas = Canvas(sampleBmp)
    private val pickFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pickRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -1 }
    private val pickShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 1711276032 }
    private var tfBounds = FloatArray(4)
    private var tfM: Affine = Affine.IDENTITY
    private var tfStartM: Affine = Affine.IDENTITY
    private var tfHandle = -1
    private var tfDown = FloatArray(2)
    private var tfMagnet = true
    private var tfGuide = Float.NaN
    private val viewMatrix = Matrix()
    private val cacheMatrix = Matrix()
    private val tmp = Matrix()
    private val delta = Matrix()
    private val inv = Matrix()
    private val values = FloatArray(9)
    private val pt = FloatArray(2)
    private val paperPaint = Paint()
    private val gridPaint = Paint().apply { color = -14013910; strokeWidth = 1f }
    private val layerPaint = Paint()
    /**
     * SRC_ATOP draws only where the layer below already has alpha, which gives clipping to that
     * layer.
     */
    private val clipPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    private val xfermodes = HashMap<PorterDuff.Mode, PorterDuffXfermode>()

    private val group = ArrayList<Layer>()
    private val rebuildExec = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "rebuild").apply { isDaemon = true }
    }
    private val rebuildPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val pendingLayers = LinkedHashSet<Layer>()
    /**
     * Up to three bands are rendered in parallel, apart from the single rebuild thread.
     */
    private val bandExec = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "rebuild-band").apply { isDaemon = true }
    }
    private val checkerPaint = Paint()
    private val pixelGridPaint = Paint().apply { color = 813727872; strokeWidth = 1f }
    private var gridPts = FloatArray(0)
    private val cachePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var strokeId = -1
    /**
     * Reads active, so it must stay declared after active or it would see an uninitialized value.
     */
    private var strokeLayer: Layer = active
    private val gestureStartMatrix = Matrix()
    private var longPressPick = true
    private val lpHandler = Handler(Looper.getMainLooper())
    private var lpId = -1
    private var holdPick = -1
    private val lpRun = Runnable { fireLongPress() }
    private var lpIdSaved = -1
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        colorFilter = PorterDuffColorFilter(-53881, PorterDuff.Mode.SRC_IN)
    }
    private val flashRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = -53881 }
    private val peekPt = FloatArray(2)
    private val peekInv = Matrix()
    private val LIVE_CHUNK = 40

    companion object {
        const val MAX_LAYERS = 200
        /**
         * 167,772,160 bytes is 160 MiB.
         */
        const val UNDO_BYTES_LIMIT = 167772160L
    }
}
