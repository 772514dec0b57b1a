/*
 * Assembles the app's built-in brush presets as a list of Brush values. build starts an empty
 * mutable list and calls its local add helper once per preset. add fills every Brush field it is
 * not given from its own defaults, then appends the result, so the returned order is the call
 * order, grouped under the category headings. Textured presets get a bitmap tip from a Tips
 * factory, and the rest leave tip null. Nothing is cached: each call of build makes new Brush
 * objects and runs every Tips factory call again.
 */
package com.daltario.studio.canvas

import android.graphics.Bitmap

/** All built-in brushes with tip, size and behavior presets. */
object BrushDefaults {

    const val IMPORTED = "İçe aktarılan"

    /**
     * Returns 65 presets, and each has a distinct id. Display names can repeat: Suluboya and Kuru
     * Fırça each appear twice, in different categories, so only the id tells those brushes apart.
     */
    fun build(): List<Brush> {
        // add's return value, the Boolean from MutableList.add, is ignored. The list is only
        // appended to, never reordered or filtered before it is returned.
        val brushes = mutableListOf<Brush>()

        // Arguments go to Brush by position, so this parameter list must stay in the same order and
        // under the same names as Brush's constructor. A new field has to be added here, with a
        // default, in the matching slot.
        fun add(
            id: String,
            name: String,
            category: String,
            tip: Bitmap? = null,
            hardness: Float = 1f,
            spacing: Float = 0.08f,
            sizeMin: Float = 0.12f,
            sizeGamma: Float = 0.8f,
            flow: Float = 1f,
            flowPressure: Float = 0f,
            scatter: Float = 0f,
            sizeJitter: Float = 0f,
            followStroke: Boolean = false,
            angle: Float = 0f,
            angleJitter: Float = 0f,
            roundness: Float = 1f,
            wet: Int = 0,
            wetWater: Float = 1f,
            glow: Float = 0f,
            glowCore: Float = 0.55f,
        ) = brushes.add(
            Brush(
                id, name, category, tip, hardness, spacing, sizeMin, sizeGamma, flow,
                flowPressure, scatter, sizeJitter, followStroke, angle, angleJitter,
                roundness, wet, wetWater, glow, glowCore,
            ),
        )

        // ── Pencil ───────────────────────────────────────────────────────────
        add(
            "sk_hb", "HB Kurşun", "Eskiz", Tips.grain(1, 18, 0.45), hardness = 1f, spacing = 0.07f,
            sizeMin = 0.35f, sizeGamma = 0.9f, flow = 0.85f, flowPressure = 0.7f, angleJitter = 1f,
        )
        // Every preset with a Tips.grain tip also sets angleJitter = 1f. The first argument to the
        // Tips factories is different for every preset, rising from 1 to 33 down the file.
        add("sk_6b", "6B Kurşun", "Eskiz", Tips.grain(2, 14, 0.35), spacing = 0.06f, sizeMin = 0.25f, flow = 0.9f, flowPressure = 0.5f, angleJitter = 1f)
        // sk_col leaves flowPressure at 0, while the other two pencils pass 0.7 and 0.5.
        add("sk_col", "Renkli Kalem", "Eskiz", Tips.grain(3, 22, 0.5), spacing = 0.08f, sizeMin = 0.4f, flow = 0.8f, angleJitter = 1f)

        // ── Ink ──────────────────────────────────────────────────────────────
        add("ink_studio", "Stüdyo Kalemi", "Mürekkep", sizeMin = 0.08f, sizeGamma = 1.3f)
        // sizeMin = 1f is the largest sizeMin used. The smallest is 0.02, on ink_brush and
        // ca_brush.
        add("ink_tech", "Teknik Kalem", "Mürekkep", sizeMin = 1f)
        // sizeGamma 1.7 is the highest in the file. Presets that omit it get 0.8, and ca_brush
        // pairs the same sizeMin of 0.02 with 1.5.
        add("ink_brush", "Mürekkep Fırçası", "Mürekkep", sizeMin = 0.02f, sizeGamma = 1.7f)
        // dr_marker and er_marker pass identical settings: Tips.square, spacing 0.05, sizeMin 0.8,
        // angle 35 and roundness 0.6. Editing one without the other makes the eraser stop matching
        // the marker.
        add("dr_marker", "Marker", "Çizim", Tips.square(), spacing = 0.05f, sizeMin = 0.8f, angle = 35f, roundness = 0.6f)
        // dr_mono and ink_tech differ only in id, name and category. Both set nothing but sizeMin
        // = 1f.
        add("dr_mono", "Monoline", "Çizim", sizeMin = 1f)
        add("dr_felt", "Keçeli Kalem", "Çizim", hardness = 0.8f, sizeMin = 0.55f, flow = 0.92f)

        // ── Paint ────────────────────────────────────────────────────────────
        add("pt_oil", "Yağlı Boya", "Boyama", Tips.bristles(4, 26), spacing = 0.06f, sizeMin = 0.5f, followStroke = true)
        // pt_flat is the only Boyama preset without a tip bitmap, and it is also the only one that
        // keeps followStroke false.
        add("pt_flat", "Düz Fırça", "Boyama", hardness = 0.85f, sizeMin = 0.4f, flow = 0.95f)
        // Every Tips.bristles preset sets followStroke = true. abs_square is the only other preset
        // that does.
        add("pt_acr", "Akrilik", "Boyama", Tips.bristles(5, 14), spacing = 0.06f, sizeMin = 0.6f, flow = 0.95f, followStroke = true)

        // ── Artistic ─────────────────────────────────────────────────────────
        add("ar_gouache", "Guaş", "Sanatsal", hardness = 0.7f, sizeMin = 0.5f, flow = 0.9f)
        // er_dry reuses this 11 and 0.45f with first argument 28. It also passes flow 0.85 and
        // flowPressure 0.5 instead of 0.8 and 0.6.
        add("ar_dry", "Kuru Fırça", "Sanatsal", Tips.bristles(7, 11, 0.45f), spacing = 0.05f, sizeMin = 0.6f, flow = 0.8f, flowPressure = 0.6f, followStroke = true)

        // ── Calligraphy ──────────────────────────────────────────────────────
        add(
            "ca_pen", "Kaligrafi Kalemi", "Kaligrafi", Tips.square(), spacing = 0.04f,
            sizeMin = 1f, angle = 40f, roundness = 0.22f,
        )
        add("ca_brush", "Fırça Kalemi", "Kaligrafi", sizeMin = 0.02f, sizeGamma = 1.5f)
        // ca_flat leaves angle at 0. ca_pen sets angle 40, and er_flat sets angle 40 with
        // roundness 0.3.
        add("ca_flat", "Düz Uç", "Kaligrafi", Tips.square(), spacing = 0.04f, sizeMin = 0.6f, roundness = 0.35f)

        // ── Airbrush ─────────────────────────────────────────────────────────
        add("ab_soft", "Yumuşak", "Airbrush", hardness = 0f, spacing = 0.05f, sizeMin = 0.5f, flow = 0.12f, flowPressure = 0.5f)
        // Across the three airbrushes, hardness rises 0, 0.5, 0.8 as flow rises 0.12, 0.2, 0.3.
        // Only ab_soft sets flowPressure.
        add("ab_mid", "Orta", "Airbrush", hardness = 0.5f, spacing = 0.05f, sizeMin = 0.5f, flow = 0.2f)
        add("ab_hard", "Sert", "Airbrush", hardness = 0.8f, spacing = 0.05f, sizeMin = 0.5f, flow = 0.3f)

        // ── Textures ─────────────────────────────────────────────────────────
        add("tx_noise", "Gren", "Dokular", Tips.grain(8, 20, 0.5), spacing = 0.14f, sizeMin = 0.6f, flow = 0.8f, scatter = 0.3f, angleJitter = 1f)
        // spacing 0.2 is the widest of any Tips.grain preset, and tx_grunge keeps the default flow
        // of 1.
        add("tx_grunge", "Kirli", "Dokular", Tips.grain(9, 9, 0.5), spacing = 0.2f, sizeMin = 0.7f, scatter = 0.2f, angleJitter = 1f)

        // ── Abstract ─────────────────────────────────────────────────────────
        add("abs_square", "Kare", "Soyut", Tips.square(), spacing = 0.5f, sizeMin = 0.5f, followStroke = true)
        // spacing runs from 0.04 up to this 1.4, the only value above 1. Presets that omit it
        // fall back to 0.08.
        add("abs_dots", "Noktalar", "Soyut", spacing = 1.4f, sizeMin = 0.6f)

        // ── Charcoal ─────────────────────────────────────────────────────────
        add("ch_stick", "Kömür Çubuğu", "Kömürler", Tips.grain(11, 16, 0.4), spacing = 0.06f, sizeMin = 0.4f, flow = 0.9f, flowPressure = 0.8f, angleJitter = 1f)
        add("ch_pastel", "Pastel", "Kömürler", Tips.grain(12, 10, 0.45), spacing = 0.1f, sizeMin = 0.6f, flow = 0.8f, angleJitter = 1f)
        add("ch_pencil", "Kömür Kalem", "Kömürler", Tips.grain(13, 20, 0.5), spacing = 0.06f, sizeMin = 0.3f, flowPressure = 0.6f, angleJitter = 1f)

        // ── Elements ─────────────────────────────────────────────────────────
        add("el_cloud", "Bulut", "Elementler", Tips.grain(14, 6, 0.4, 0.5f), spacing = 0.12f, sizeMin = 0.8f, flow = 0.3f, scatter = 0.3f, angleJitter = 1f)
        // scatter 0.9 is the highest in the file. Every Tips.splatter preset sets both scatter and
        // sizeJitter, and og_grass is the only other brush with sizeJitter.
        add("el_snow", "Kar", "Elementler", Tips.splatter(15), spacing = 0.6f, sizeMin = 0.8f, scatter = 0.9f, sizeJitter = 0.5f)

        // ── Sprays ───────────────────────────────────────────────────────────
        add("sp_spray", "Sprey Boya", "Spreyler", Tips.grain(16, 28, 0.55), spacing = 0.1f, sizeMin = 0.8f, flow = 0.6f, scatter = 0.5f, angleJitter = 1f)
        // sp_graf has no tip, and its scatter of 0.03 is the smallest nonzero scatter used.
        add("sp_graf", "Graffiti", "Spreyler", hardness = 0.4f, spacing = 0.04f, sizeMin = 0.7f, flow = 0.35f, scatter = 0.03f)

        // ── Retouch ──────────────────────────────────────────────────────────
        add("tc_soft", "Yumuşak Rötuş", "Rötuş", hardness = 0.2f, spacing = 0.06f, sizeMin = 0.5f, flow = 0.35f)
        add("tc_grain", "Gren Rötuş", "Rötuş", Tips.grain(17, 20, 0.5), spacing = 0.1f, sizeMin = 0.6f, flow = 0.5f, angleJitter = 1f)

        // ── Vintage ──────────────────────────────────────────────────────────
        add("vt_print", "Eski Baskı", "Vintage", Tips.grain(18, 10, 0.4), spacing = 0.1f, sizeMin = 0.6f, angleJitter = 1f)
        // vt_blot and er_splat share every setting except the Tips.splatter argument, 19 here and
        // 33 there.
        add("vt_blot", "Mürekkep Lekesi", "Vintage", Tips.splatter(19), spacing = 0.3f, sizeMin = 0.7f, scatter = 0.15f, sizeJitter = 0.3f)

        // ── Luminance ────────────────────────────────────────────────────────
        add("lu_glow", "Işıltı", "Parıltı", hardness = 0f, spacing = 0.04f, sizeMin = 0.7f, flow = 0.08f)
        // lu_spark is the only Tips.splatter call with a second argument, 5.
        add("lu_spark", "Kıvılcım", "Parıltı", Tips.splatter(20, 5), spacing = 0.8f, sizeMin = 0.8f, scatter = 0.8f, sizeJitter = 0.8f)

        // ── Industrial ───────────────────────────────────────────────────────
        add("in_steel", "Çelik", "Endüstriyel", Tips.bristles(21, 40, 0.1f), spacing = 0.04f, sizeMin = 0.8f, followStroke = true)
        add("in_concrete", "Beton", "Endüstriyel", Tips.grain(22, 12, 0.5), spacing = 0.12f, sizeMin = 0.7f, scatter = 0.2f, angleJitter = 1f)

        // ── Organic ──────────────────────────────────────────────────────────
        add("og_grass", "Ot", "Organik", Tips.bristles(23, 8, 0.3f), spacing = 0.15f, sizeMin = 0.5f, sizeJitter = 0.3f, followStroke = true)
        add("og_twig", "Dal", "Organik", Tips.bristles(24, 5, 0.3f), spacing = 0.08f, sizeMin = 0.5f, followStroke = true)

        // ── Watercolor ───────────────────────────────────────────────────────
        add("wa_water", "Suluboya", "Su", hardness = 0.3f, spacing = 0.05f, sizeMin = 0.5f, flow = 0.22f, flowPressure = 0.6f)
        add("wa_wet", "Islak Fırça", "Su", Tips.bristles(25, 20, 0.15f), spacing = 0.05f, sizeMin = 0.6f, flow = 0.3f, followStroke = true)
        // wa_blot and el_cloud are the only Tips.grain calls with a fourth argument, 0.4f here and
        // 0.5f there.
        add("wa_blot", "Su Lekesi", "Su", Tips.grain(26, 7, 0.45, 0.4f), spacing = 0.12f, sizeMin = 0.8f, flow = 0.25f, scatter = 0.1f, angleJitter = 1f)

        // ── Wet Brush ────────────────────────────────────────────────────────
        // Wet modes 1..3 select the wet-paint, water and dryer behaviours.
        add("wb_paint", "Suluboya", "Islak Boya", sizeMin = 0.35f, sizeGamma = 0.9f, flow = 1f, wet = 1, wetWater = 1f)
        // The four wet = 1 presets set wetWater to 1 on wb_paint, 1.6 here, 0.25 on wb_dry and 2.2
        // on wb_drop. Brushes with wet = 0 still carry the default wetWater of 1.
        add("wb_wash", "Lavis", "Islak Boya", sizeMin = 0.5f, flow = 0.55f, wet = 1, wetWater = 1.6f)
        // flow 1.3 is the only flow above 1 in the file.
        add("wb_dry", "Kuru Fırça", "Islak Boya", sizeMin = 0.3f, flow = 1.3f, wet = 1, wetWater = 0.25f)
        add("wb_drop", "Damla", "Islak Boya", sizeMin = 0.6f, flow = 0.8f, wet = 1, wetWater = 2.2f)
        // This is the only preset with wet = 2, and wb_dryer is the only one with 3. Every
        // brush outside this group keeps the default 0.
        add("wb_water", "Su", "Islak Boya", sizeMin = 0.5f, wet = 2, wetWater = 1.3f)
        // wb_dryer writes out the default wetWater of 1 and keeps the default flow of 1.
        add("wb_dryer", "Kurutucu", "Islak Boya", sizeMin = 0.6f, wet = 3, wetWater = 1f)

        // ── Erasers ──────────────────────────────────────────────────────────
        add("er_hard", "Sert Silgi", "Silgi", sizeMin = 0.1f)
        add("er_soft", "Yumuşak Silgi", "Silgi", hardness = 0.3f, spacing = 0.06f, sizeMin = 0.3f)
        add("er_grain", "Gren Silgi", "Silgi", Tips.grain(27, 18, 0.5), spacing = 0.08f, sizeMin = 0.4f, angleJitter = 1f)
        add("er_air", "Hava Silgisi", "Silgi", hardness = 0f, spacing = 0.05f, sizeMin = 0.5f, flow = 0.15f, flowPressure = 0.5f)
        add("er_pencil", "Kalem Silgisi", "Silgi", hardness = 0.9f, spacing = 0.05f, sizeMin = 0.5f, flow = 0.55f, flowPressure = 0.7f)
        add("er_pressure", "Baskılı Silgi", "Silgi", sizeMin = 0.05f, sizeGamma = 1.4f, flow = 1f, flowPressure = 0.4f)
        add("er_dry", "Kuru Fırça Silgisi", "Silgi", Tips.bristles(28, 11, 0.45f), spacing = 0.05f, sizeMin = 0.6f, flow = 0.85f, flowPressure = 0.5f, followStroke = true)
        // er_oil matches pt_oil except for the first Tips.bristles argument, 29 against 4.
        add("er_oil", "Yağlı Fırça Silgisi", "Silgi", Tips.bristles(29, 26), spacing = 0.06f, sizeMin = 0.5f, followStroke = true)
        // er_charcoal matches ch_stick except for the first Tips.grain argument, 30 against 11.
        add("er_charcoal", "Kömür Silgisi", "Silgi", Tips.grain(30, 16, 0.4), spacing = 0.06f, sizeMin = 0.4f, flow = 0.9f, flowPressure = 0.8f, angleJitter = 1f)
        add("er_chalk", "Tebeşir Silgisi", "Silgi", Tips.grain(31, 9, 0.5), spacing = 0.1f, sizeMin = 0.6f, flow = 0.8f, scatter = 0.2f, angleJitter = 1f)
        // er_spray matches sp_spray except for the first Tips.grain argument, 32 against 16.
        add("er_spray", "Sprey Silgi", "Silgi", Tips.grain(32, 28, 0.55), spacing = 0.1f, sizeMin = 0.8f, flow = 0.6f, scatter = 0.5f, angleJitter = 1f)
        add("er_splat", "Leke Silgisi", "Silgi", Tips.splatter(33), spacing = 0.3f, sizeMin = 0.7f, scatter = 0.15f, sizeJitter = 0.3f)
        // roundness = 1f is the default written out. dr_marker, ca_pen and ca_flat lower it to
        // between 0.22 and 0.6.
        add("er_square", "Kare Silgi", "Silgi", Tips.square(), spacing = 0.05f, sizeMin = 0.8f, roundness = 1f)
        // er_flat pairs ca_pen's angle of 40 with a roundness of 0.3.
        add("er_flat", "Düz Uç Silgi", "Silgi", Tips.square(), spacing = 0.04f, sizeMin = 0.6f, angle = 40f, roundness = 0.3f)
        add("er_marker", "Marker Silgisi", "Silgi", Tips.square(), spacing = 0.05f, sizeMin = 0.8f, angle = 35f, roundness = 0.6f)

        // No preset passes glow or glowCore, so every brush built here keeps glow 0 and glowCore
        // 0.55. The mutable list is returned typed as List.
        return brushes
    }
}
