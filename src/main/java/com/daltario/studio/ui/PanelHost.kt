package com.daltario.studio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.max

/**
 * Paneller için sürükle durumu. Adlandırılmış bir panel sürüklendiğinde
 * taşınır; ekranın dışına çıkamaz ve ekran değiştiğinde taşmaz.
 */
class PanelHost(
    val store: PanelLayoutStore,
) {
    var layer by mutableStateOf(IntSize.Zero)
    val sizes = mutableStateMapOf<String, IntSize>()
    /** Düzenleme modu açık mı. */
    var edit by mutableStateOf(false)
    /** Hangi panel seçili. */
    var selected by mutableStateOf<String?>(null)
    /** Tekerin bir tıkının kaç piksel taşıdığı. */
    var step by mutableIntStateOf(1)
    /** Paneller arasında bırakılan boşluk (piksel). */
    var gap by mutableStateOf(16f)

    /**
     * Never below 0, so a panel larger than the layer sits at 0. Panels not yet measured count as
     * size 0.
     */
    private fun maxX(id: String) = max(0f, (layer.width - (sizes[id]?.width ?: 0)).toFloat())
    private fun maxY(id: String) = max(0f, (layer.height - (sizes[id]?.height ?: 0)).toFloat())

    /** Kaydedilmiş yüzdeyi yerleşim alanındaki piksele çevirir. */
    fun px(id: String): Offset {
        val p = store.get(id)
        return Offset(
            (p.fx * layer.width).coerceIn(0f, maxX(id)),
            (p.fy * layer.height).coerceIn(0f, maxY(id)),
        )
    }

    /** Diğer panellerin kutuları: x, y, sağ, alt. */
    private fun others(id: String): List<FloatArray> = buildList {
        for ((other, sz) in sizes) {
            // Panels not yet measured are left out of snapping and overlap checks.
            if (other == id || sz.width <= 0 || sz.height <= 0) continue
            val p = px(other)
            add(floatArrayOf(p.x, p.y, p.x + sz.width, p.y + sz.height))
        }
    }

    /**
     * İstenen konumu alan içine sınırlar; [snap] ise yakındaki panellerin
     * kenarlarına boşluk bırakarak hizalar, sonra kalan çakışmaları en fazla
     * altı turda paneli en kısa yöne iterek çözer.
     */
    private fun resolve(id: String, wantX: Float, wantY: Float, snap: Boolean): Offset {
        val w = (sizes[id]?.width ?: 0).toFloat()
        val h = (sizes[id]?.height ?: 0).toFloat()
        val mx = maxX(id)
        val my = maxY(id)
        var x = wantX.coerceIn(0f, mx)
        var y = wantY.coerceIn(0f, my)

        val others = others(id)
        // Önce yatayda, sonra dikeyde: diğer eksende değen panellerin kenarına
        // (boşlukla) gap * 2.5 mesafeden yakınsa en yakın kenara çekilir.
        if (snap) {
            var a = x; var best = gap * 2.5f
            for (box in others) {
                // Only panels within a gap * 2.5 band on the vertical axis can attract
                // horizontally.
                if (y >= box[3] + gap * 2.5f || y + h <= box[1] - gap * 2.5f) continue  // dikey değmiyor
                // l sits just right of the other panel and r just left of it, each with a gap
                // between.
                val l = box[2] + gap; val r = box[0] - gap - w
                if (abs(x - l) < best) { best = abs(x - l); a = l }
                if (abs(x - r) < best) { best = abs(x - r); a = r }
            }
            // The vertical pass runs with the already snapped x.
            x = a.coerceIn(0f, mx)
            var b = y; var bestDy = gap * 2.5f
            for (box in others) {
                if (x >= box[2] + gap * 2.5f || x + w <= box[0] - gap * 2.5f) continue
                val t = box[3] + gap; val u = box[1] - gap - h
                if (abs(y - t) < bestDy) { bestDy = abs(y - t); b = t }
                if (abs(y - u) < bestDy) { bestDy = abs(y - u); b = u }
            }
            y = b.coerceIn(0f, my)
        }

        // Boşlukla birlikte çakışan her panelden en kısa yöne itilir;
        // çakışma kalmayınca durulur.
        val iterations = 6
        repeat(iterations) {
            var moved = false
            others.forEach { box ->
                val ol = box[0] - gap; val or_ = box[2] + gap
                val ot = box[1] - gap; val ob = box[3] + gap
                // The 0.5 px tolerance keeps panels that sit exactly one gap apart from counting
                // as overlapping.
                if (x < or_ - 0.5f && x + w > ol + 0.5f && y < ob - 0.5f && y + h > ot + 0.5f) {
                    moved = true
                    // Pushes by the smallest overlap. Ties go left, then right, then up, then
                    // down, in the order of the when.
                    val push = minOf(x + w - ol, or_ - x, y + h - ot, ob - y)
                    when (push) {
                        (x + w - ol) -> x -= push
                        (or_ - x) -> x += push
                        (y + h - ot) -> y -= push
                        else -> y += push
                    }
                    // Clamping can push the panel back into an overlap. Rounds repeat until no
                    // panel moves or six have run, so some overlap can remain.
                    x = x.coerceIn(0f, mx)
                    y = y.coerceIn(0f, my)
                }
            }
            if (!moved) return Offset(x, y)
        }
        return Offset(x, y)
    }

    /** Paneli istenen konuma taşır, yakındaki panellere hizalayıp oturtur. */
    fun moveTo(id: String, x: Float, y: Float) {
        // The layer size is the divisor below, so nothing is stored before it is measured.
        if (layer.width <= 0 || layer.height <= 0) return
        val at = resolve(id, x, y, snap = true)
        val p = store.get(id)
        // Stored as fractions of the layer, so positions follow the layer when it is resized.
        store.set(id, p.copy(at.x / layer.width, at.y / layer.height))
    }

    /** Paneli verilen kadar kaydırır; hizalamadan çakışmaları çözer. */
    fun moveBy(id: String, dx: Float, dy: Float) {
        if (layer.width <= 0 || layer.height <= 0) return
        val now = px(id)
        val at = resolve(id, now.x + dx, now.y + dy, snap = false)
        val p = store.get(id)
        store.set(id, p.copy(at.x / layer.width, at.y / layer.height))
    }

    /** Panelin yönünü (dikey/yatay) değiştirir, konumunu o anki piksel yerine göre yeniden kaydeder. */
    fun flip(id: String) {
        // Yönü sabit paneller çevrilmez.
        if (id in PanelLayoutStore.fixedOrientation) return
        val p = store.get(id)
        val now = px(id)
        store.set(
            id,
            p.copy(
                fx = now.x / layer.width.coerceAtLeast(1),
                fy = now.y / layer.height.coerceAtLeast(1),
                vertical = !p.vertical,
            ),
        )
    }
}
