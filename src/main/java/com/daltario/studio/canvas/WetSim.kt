package com.daltario.studio.canvas

import java.util.Random
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Simulação de tinta molhada em grade própria. Sete campos:
 *  • água (0..1.4)
 *  • pig[c] = COR móvel em SOLUÇÃO (difunde com a água e segue a gravidade)
 *  • dep[c] = COR FIXA depositada no papel (volta a ser móvel quando re-molhada)
 * e um relevo de papel ([height]) que modula a granulação.
 *
 * A cada passo: evaporação, difusão entre vizinhos (4-vizinhança), fluxo por
 * inclinação e depósito de parte da tinta móvel, maior com o papel seco, nas
 * bordas da mancha (gradiente de água) e nos vales do relevo.
 */
class WetSim(val w: Int, val h: Int, seed: Int = 7) {
    val n = w * h
    val water = FloatArray(n)
    val pig = Array(3) { FloatArray(n) }     // pigmento móvel (solução)
    val dep = Array(3) { FloatArray(n) }     // pigmento fixo (depósito, ancorado)
    val height = FloatArray(n)     // relevo do papel (0..1)
    @Volatile
    var active = false

    init {
        // 3 oitavas de ruído de valor (grades 2, 5 e 13) misturadas no relevo
        val r = Random(seed.toLong())

        // grade grossa de valores aleatórios, interpolada bilinearmente para w×h
        fun field(cell: Int): FloatArray {
            // Two extra grid columns and rows keep the reads at gx + 1 and gy + 1 inside the grid
            // for the last pixel. For example, w = 10 and cell = 3 give gw = 5, and x = 9 reads at
            // gx = 3 and 4.
            val gw = w / cell + 2
            val grid = FloatArray((h / cell + 2) * gw) { r.nextFloat() }
            val out = FloatArray(n)
            val cf = cell.toFloat()
            for (y in 0 until h) {
                val fy = y / cf; val gy = fy.toInt(); val ty = fy - gy
                for (x in 0 until w) {
                    val fx = x / cf; val gx = fx.toInt(); val tx = fx - gx
                    val i0 = gy * gw + gx
                    val top = grid[i0] * (1f - tx) + grid[i0 + 1] * tx
                    val i1 = (gy + 1) * gw + gx
                    val bottom = grid[i1] * (1f - tx) + grid[i1 + 1] * tx
                    out[w * y + x] = top * (1f - ty) + bottom * ty
                }
            }
            return out
        }

        val a = field(2); val b = field(5); val c = field(13)
        for (i in 0 until n) height[i] = (a[i] * 0.45f + b[i] * 0.35f + c[i] * 0.2f).coerceIn(0f, 1f)
    }

    /** Passa o pincel. mode: PAINT/WATER aplicam água (+pig se abs≠null, +ressuspende dep),
     *  DRY absorve água, ERASE reduz água, pig e dep. */
    fun stamp(cx: Float, cy: Float, r: Float, waterAmt: Float, abs: FloatArray?, pigAmt: Float, lift: Float, mode: Int) {
        // The box is clamped to the grid, so strokes near or past the edge only touch valid cells.
        val x0 = max(0, (cx - r).toInt()); val x1 = min(w - 1, ceil(cx + r).toInt())
        val y0 = max(0, (cy - r).toInt()); val y1 = min(h - 1, ceil(cy + r).toInt())
        val r2 = r * r
        for (ty in y0..y1) {
            val dy = ty - cy
            for (tx in x0..x1) {
                val dx = tx - cx
                val d2 = dx * dx + dy * dy
                if (d2 > r2) continue
                val idx = ty * w + tx
                // t is 1 at the centre and 0 at radius r. The paper height scales the falloff by
                // 0.85..1.15.
                val t = 1f - d2 / r2
                val falloff = t * t * (0.85f + height[idx] * 0.3f)
                when (mode) {
                    MODE_PAINT, MODE_WATER -> {
                        this.water[idx] = minOf(1.4f, this.water[idx] + waterAmt * falloff)
                        if (abs != null) for (cc in 0..2)
                            // The cap of 8 matches the range of the exp table and fits inside the
                            // snapshot's limit of about 16.
                            pig[cc][idx] = minOf(8f, pig[cc][idx] + abs[cc] * pigAmt * falloff)
                        // ressuspensão: o pincel levanta parte do depósito naquele ponto
                        val pick = minOf(1f, lift * waterAmt * falloff * 3f)
                        if (pick > 0f) for (cc in 0..2) {
                            val m = dep[cc][idx] * pick; dep[cc][idx] -= m; pig[cc][idx] += m
                        }
                    }
                    MODE_DRY -> {
                        // absorve/seca (esponja): só retira água; pig e dep ficam como estão
                        this.water[idx] = max(0f, this.water[idx] - waterAmt * falloff * 2f)
                    }
                    MODE_ERASE -> {
                        // rm stays in 0..1, so erasing only scales values down and never makes
                        // them negative.
                        val rm = 1f - minOf(1f, falloff * pigAmt * 3f)
                        for (cc in 0..2) { pig[cc][idx] *= rm; dep[cc][idx] *= rm }
                        this.water[idx] *= rm
                    }
                }
            }
        }
        active = true
    }

    /** Avança a simulação um passo. gx/gy: inclinação (direção da gravidade). */
    fun step(p: WetParams, gx: Float, gy: Float) {
        val evap = 0.0008f + p.dry * 0.012f * p.dry          // taxa de evaporação
        val trans = 0.02f + p.flow * 0.2f                    // taxa de troca entre vizinhos
        val gran = p.granulation; val edge = p.edge

        // 0) evaporação + conta células molhadas
        var wet = 0
        for (i in 0 until n) {
            val wa = water[i]
            if (wa <= 0f) continue
            var ww = wa; if (ww > 1f) ww = 1f
            // secagem mais rápida onde há pouca água
            val dry = evap * (0.4f + 0.6f * (1f - ww))
            val nw = wa - dry
            // Snapping tiny amounts to zero lets cells become fully dry, so the wet count, and
            // active, reach zero.
            water[i] = if (nw < 0.004f) 0f else nw
            if (water[i] > 0f) wet++
        }
        // Deposit runs even with no wet cells, so leftover mobile pigment on dry paper settles
        // fully.
        if (wet > 0) {
            // 1) difusão de água (4-vizinhança)
            val f = trans
            for (y in 0 until h) { var i = y * w
                for (x in 0 until w - 1) { exchange(i, i + 1, f); i++ }
            }
            for (y in 0 until h - 1) { var i = y * w
                for (x in 0 until w) { exchange(i, i + w, f); i++ }
            }

            // 2) gravidade: água flui na direção da inclinação levando a tinta móvel
            val g = 0.35f * p.tilt
            if (g > 0f) {
                if (abs(gx) > 0.04f) {
                    val kx = abs(gx) * g
                    if (gx > 0) for (y in 0 until h) { var i = y * w + w - 2
                        // The sweep runs against the flow, so each cell gives water to a neighbour
                        // that has already moved its own. Water travels at most one cell per pass
                        // instead of running the whole row in one step.
                        for (x in w - 2 downTo 0) { move(i, i + 1, kx); i-- } }
                    else for (y in 0 until h) { var i = y * w + 1
                        for (x in 1 until w) { move(i, i - 1, kx); i++ } }
                }
                if (abs(gy) > 0.04f) {
                    val ky = g * abs(gy)
                    if (gy > 0) for (x in 0 until w) { var i = (h - 2) * w + x
                        for (y in h - 2 downTo 0) { move(i, i + w, ky); i -= w } }
                    else for (x in 0 until w) { var i = w + x
                        for (y in 1 until h) { move(i, i - w, ky); i += w } }
                }
            }
        }

        // 3) depósito: parte da tinta móvel assenta em dep. Papel seco deposita tudo; com água,
        //    a fração cresce quanto menos água houver, com o gradiente de água (bordas) e nos
        //    vales do relevo (granulação).
        val pg0 = pig[0]; val pg1 = pig[1]; val pg2 = pig[2]
        for (y in 0 until h) { val row = y * w
            for (x in 0 until w) { val i = row + x
                if (pg0[i] + pg1[i] + pg2[i] < 1e-5f) continue
                val depRate = if (water[i] <= 0f) 1f else { val ww = if (water[i] > 1f) 1f else water[i]
                    var r = 0.006f + 0.05f * (1f - ww)                   // mais água → menos depósito
                    // Border cells skip the gradient because i±1 and i±w would leave the row or
                    // the array.
                    if (x >= 1 && x < w - 1 && y >= 1 && y < h - 1) {
                        // gradiente de água nas duas direções realça o depósito nas bordas
                        val dwx = abs(water[i + 1] - water[i - 1])
                        r *= (dwx + abs(water[i + w] - water[i - w])) * edge * 6f + 1f
                    }
                    // granulação: vales (h<0.5) depositam mais, cumes menos (fator mínimo 0.2)
                    val hf = 1f + gran * (0.5f - height[i]) * 1.6f
                    r *= if (hf < 0.2f) 0.2f else hf
                    minOf(1f, r)
                }
                for (cc in 0..2) { val m = pig[cc][i] * depRate; pig[cc][i] -= m; dep[cc][i] += m }
            }
        }
        active = wet > 0
    }

    /** Difusão de água entre vizinhos (i,j) com flux f; sincroniza pigmento proporcional. */
    private fun exchange(i: Int, j: Int, f: Float) {
        val wi = water[i]; val wj = water[j]
        // When either cell is nearly dry, nothing is exchanged, so paint does not creep onto dry
        // paper.
        val m = minOf(wi, wj); if (m < 0.02f) return
        val amt = m * f
        // The 0.05 floor limits the concentration pig/water when water is tiny.
        val ii = 1f / max(wi, 0.05f); val ij = 1f / max(wj, 0.05f)
        for (cc in 0..2) {
            val pj = pig[cc][j]; val pi = pig[cc][i]
            var d = (pj * ij - pi * ii) * amt
            // Clamped to the pigment the giving cell holds, so neither cell goes negative.
            d = if (d > 0) (if (d > pj) pj else d) else (if (-d > pi) -pi else d)
            pig[cc][i] += d; pig[cc][j] -= d
        }
        // Water only evens out at 0.35 of the exchange rate, slower than pigment.
        val dw = (wj - wi) * f * 0.35f
        water[i] += dw; water[j] -= dw
    }

    /** Move água + tinta móvel de i pra j (gravidade), proporcional à água acima de 0.1. */
    private fun move(i: Int, j: Int, rate: Float) {
        val wi = water[i]; val over = wi - 0.1f; if (over <= 0f) return
        // Pigment moves with the same share as the water, so concentration is unchanged. The 0.5
        // cap never empties a cell in one move.
        val share = min(0.5f, rate * over); val mv = wi * share
        water[i] -= mv; water[j] += mv
        for (cc in 0..2) { val m = pig[cc][i] * share; pig[cc][i] -= m; pig[cc][j] += m }
    }

    /** Renderiza em ARGB opaco: cada canal = 255·e^(−(dep·hf + pig)), com hf aplicando
     *  a granulação do relevo ao depósito. */
    fun render(out: IntArray, p: WetParams) {
        val g = p.granulation
        val d0 = dep[0]; val d1 = dep[1]; val d2 = dep[2]
        val p0 = pig[0]; val p1 = pig[1]; val p2 = pig[2]
        for (i in 0 until n) {
            // depósito (com fator de granulação) + tinta móvel (sem)
            val hf = 1f + g * (0.5f - height[i]) * 0.9f
            val a0 = hf * d0[i] + p0[i]; val a1 = hf * d1[i] + p1[i]; val a2 = hf * d2[i] + p2[i]
            // -0x1000000 is the 0xFF000000 alpha. Channel 0 goes to red and channel 2 to blue.
            out[i] = -0x1000000 or (toChannel(a0) shl 16) or (toChannel(a1) shl 8) or toChannel(a2)
        }
    }

    fun clear() {
        water.fill(0f)
        for (c in 0..2) { pig[c].fill(0f); dep[c].fill(0f) }
        active = false
    }

    /** Seca TUDO: todo pigmento móvel vira depósito e a água zera. */
    fun dryAll() {
        for (c in 0..2) for (i in 0 until n) { dep[c][i] += pig[c][i]; pig[c][i] = 0f }
        water.fill(0f)
        active = false
    }
    /** Umedece todas as células com tinta: a água sobe até [amount] e a fração [lift]
     *  do depósito volta a ser móvel. */
    fun wetAll(amount: Float, lift: Float) {
        for (i in 0 until n) {
            if (dep[0][i] + dep[1][i] + dep[2][i] < 1e-4f &&
                pig[0][i] + pig[1][i] + pig[2][i] < 1e-4f) continue
            // Water is only raised, never lowered. Cells without paint are skipped, so bare paper
            // stays dry.
            water[i] = maxOf(water[i], amount)
            for (cc in 0..2) { val m = dep[cc][i] * lift; dep[cc][i] -= m; pig[cc][i] += m }
        }
        active = true
    }
    /** Copia água, pig e depósito de OUTRO sim do mesmo tamanho. */
    fun copyFrom(o: WetSim) {
        // Both sims need the same n. A smaller source makes arraycopy throw.
        System.arraycopy(o.water, 0, water, 0, n)
        for (c in 0..2) { System.arraycopy(o.pig[c], 0, pig[c], 0, n); System.arraycopy(o.dep[c], 0, dep[c], 0, n) }
        active = o.active
    }
    /** Captura água, pig e depósito, quantizados em short (escala 2000). */
    fun snapshot(): WetSnapshot {
        val a = Array(7) { ShortArray(n) }
        for (i in 0 until n) {
            // At a scale of 2000, the step is 0.0005 and the ceiling is 32767/2000 ≈ 16.38.
            // Negative values are stored as 0.
            a[0][i] = (water[i] * 2000f).toInt().coerceIn(0, 32767).toShort()
            for (cc in 0..2) {
                a[1 + cc][i] = (pig[cc][i] * 2000f).toInt().coerceIn(0, 32767).toShort()
                a[4 + cc][i] = (dep[cc][i] * 2000f).toInt().coerceIn(0, 32767).toShort()
            }
        }
        return WetSnapshot(a)
    }
    fun restore(s: WetSnapshot) {
        val a = s.arrays
        for (i in 0 until n) {
            water[i] = a[0][i] / 2000f
            for (cc in 0..2) { pig[cc][i] = a[1 + cc][i] / 2000f; dep[cc][i] = a[4 + cc][i] / 2000f }
        }
        // Set regardless of the captured water, so the next step recomputes it.
        active = true
    }

    companion object {
        const val SCALE = 3
        const val MODE_PAINT = 1; const val MODE_WATER = 2; const val MODE_DRY = 3; const val MODE_ERASE = 4

        // tabela exp: e^(−a)·255, a = 0..8 em passo 1/128
        private val expTable = IntArray(1025) { i ->
            val a = i / 128f
            (exp(-a) * 255f).toInt().coerceIn(0, 255)
        }
        private fun toChannel(d: Float): Int {
            // Values past 8 all map to the last entry, which is near black. Negative values map to
            // 255.
            var idx = (d * 128f).toInt()
            if (idx > 1024) idx = 1024; else if (idx < 0) idx = 0
            return expTable[idx]
        }
    }
}
