package com.daltario.studio.canvas

import android.graphics.Bitmap

/** All built-in brushes with tip, size and behavior presets. */
object BrushDefaults {

    const val IMPORTED = "İçe aktarılan"

    /**
     * Each call builds new Brush objects and asks the Tips factories for new tips. The list order
     * follows the add calls below.
     */
    fun build(): List<Brush> {
        val brushes = mutableListOf<Brush>()

        // Arguments go to Brush by position, so this parameter list must stay in the same order as
        // Brush's constructor. A new field has to be added here, with a default, in the matching
        // slot.
        fun add(
            id: String,
            name: String,
            category: String,
            tip: Bitmap? = null,
            flow: Float = 1f,
            baseRadius: Float = 0.08f,
            spacing: Float = 0.12f,
            sizeJitter: Float = 0.8f,
            scatter: Float = 1f,
            rotationJitter: Float = 0f,
            pressureShape: Float = 0f,
            pressureScatter: Float = 0f,
            smoothing: Boolean = false,
            hardness: Float = 0f,
            wetness: Float = 0f,
            density: Float = 1f,
            outputBlend: Int = 0,
            inkStartWidth: Float = 1f,
            inkThinning: Float = 0f,
            inkEndTaper: Float = 0.55f,
        ) = brushes.add(
            Brush(
                id, name, category, tip, flow, baseRadius, spacing, sizeJitter, scatter,
                rotationJitter, pressureShape, pressureScatter, smoothing, hardness, wetness,
                density, outputBlend, inkStartWidth, inkThinning, inkEndTaper,
            ),
        )

        // ── Pencil ───────────────────────────────────────────────────────────
        add(
            "sk_hb", "HB Kurşun", "Eskiz", Tips.grain(1, 18, 0.45), flow = 1f, baseRadius = 0.07f,
            spacing = 0.35f, sizeJitter = 0.9f, scatter = 0.85f, rotationJitter = 0.7f, wetness = 1f,
        )
        // Every preset with a Tips.grain tip also sets wetness = 1f. The first argument to the
        // Tips factories is different for every preset, rising from 1 to 33 down the file.
        add("sk_6b", "6B Kurşun", "Eskiz", Tips.grain(2, 14, 0.35), baseRadius = 0.06f, spacing = 0.25f, scatter = 0.9f, rotationJitter = 0.5f, wetness = 1f)
        add("sk_col", "Renkli Kalem", "Eskiz", Tips.grain(3, 22, 0.5), baseRadius = 0.08f, spacing = 0.4f, scatter = 0.8f, wetness = 1f)

        // ── Ink ──────────────────────────────────────────────────────────────
        add("ink_studio", "Stüdyo Kalemi", "Mürekkep", spacing = 0.08f, sizeJitter = 1.3f)
        // spacing = 1f is the largest spacing used. The smallest is 0.02, on ink_brush and
        // ca_brush.
        add("ink_tech", "Teknik Kalem", "Mürekkep", spacing = 1f)
        add("ink_brush", "Mürekkep Fırçası", "Mürekkep", spacing = 0.02f, sizeJitter = 1.7f)
        add("dr_marker", "Marker", "Çizim", Tips.square(), baseRadius = 0.05f, spacing = 0.8f, hardness = 35f, density = 0.6f)
        add("dr_mono", "Monoline", "Çizim", spacing = 1f)
        // No tip is passed, so tip stays null, as for every preset without a Tips call.
        add("dr_felt", "Keçeli Kalem", "Çizim", flow = 0.8f, spacing = 0.55f, scatter = 0.92f)

        // ── Paint ────────────────────────────────────────────────────────────
        add("pt_oil", "Yağlı Boya", "Boyama", Tips.bristles(4, 26), baseRadius = 0.06f, spacing = 0.5f, smoothing = true)
        add("pt_flat", "Düz Fırça", "Boyama", flow = 0.85f, spacing = 0.4f, scatter = 0.95f)
        // Every Tips.bristles preset sets smoothing = true. abs_square is the only other preset
        // that does.
        add("pt_acr", "Akrilik", "Boyama", Tips.bristles(5, 14), baseRadius = 0.06f, spacing = 0.6f, scatter = 0.95f, smoothing = true)

        // ── Artistic ─────────────────────────────────────────────────────────
        add("ar_gouache", "Guaş", "Sanatsal", flow = 0.7f, spacing = 0.5f, scatter = 0.9f)
        add("ar_dry", "Kuru Fırça", "Sanatsal", Tips.bristles(7, 11, 0.45f), baseRadius = 0.05f, spacing = 0.6f, scatter = 0.8f, rotationJitter = 0.6f, smoothing = true)

        // ── Calligraphy ──────────────────────────────────────────────────────
        add(
            "ca_pen", "Kaligrafi Kalemi", "Kaligrafi", Tips.square(), baseRadius = 0.04f,
            spacing = 1f, hardness = 40f, density = 0.22f,
        )
        add("ca_brush", "Fırça Kalemi", "Kaligrafi", spacing = 0.02f, sizeJitter = 1.5f)
        add("ca_flat", "Düz Uç", "Kaligrafi", Tips.square(), baseRadius = 0.04f, spacing = 0.6f, density = 0.35f)

        // ── Airbrush ─────────────────────────────────────────────────────────
        add("ab_soft", "Yumuşak", "Airbrush", flow = 0f, baseRadius = 0.05f, spacing = 0.5f, scatter = 0.12f, rotationJitter = 0.5f)
        add("ab_mid", "Orta", "Airbrush", flow = 0.5f, baseRadius = 0.05f, spacing = 0.5f, scatter = 0.2f)
        add("ab_hard", "Sert", "Airbrush", flow = 0.8f, baseRadius = 0.05f, spacing = 0.5f, scatter = 0.3f)

        // ── Textures ─────────────────────────────────────────────────────────
        add("tx_noise", "Gren", "Dokular", Tips.grain(8, 20, 0.5), baseRadius = 0.14f, spacing = 0.6f, scatter = 0.8f, pressureShape = 0.3f, wetness = 1f)
        add("tx_grunge", "Kirli", "Dokular", Tips.grain(9, 9, 0.5), baseRadius = 0.2f, spacing = 0.7f, pressureShape = 0.2f, wetness = 1f)

        // ── Abstract ─────────────────────────────────────────────────────────
        add("abs_square", "Kare", "Soyut", Tips.square(), baseRadius = 0.5f, spacing = 0.5f, smoothing = true)
        // baseRadius runs from 0.04 up to this 1.4, the only value above 1. Presets that omit it
        // fall back to 0.08.
        add("abs_dots", "Noktalar", "Soyut", baseRadius = 1.4f, spacing = 0.6f)

        // ── Charcoal ─────────────────────────────────────────────────────────
        add("ch_stick", "Kömür Çubuğu", "Kömürler", Tips.grain(11, 16, 0.4), baseRadius = 0.06f, spacing = 0.4f, scatter = 0.9f, rotationJitter = 0.8f, wetness = 1f)
        add("ch_pastel", "Pastel", "Kömürler", Tips.grain(12, 10, 0.45), baseRadius = 0.1f, spacing = 0.6f, scatter = 0.8f, wetness = 1f)
        add("ch_pencil", "Kömür Kalem", "Kömürler", Tips.grain(13, 20, 0.5), baseRadius = 0.06f, spacing = 0.3f, rotationJitter = 0.6f, wetness = 1f)

        // ── Elements ─────────────────────────────────────────────────────────
        add("el_cloud", "Bulut", "Elementler", Tips.grain(14, 6, 0.4, 0.5f), baseRadius = 0.12f, spacing = 0.8f, scatter = 0.3f, pressureShape = 0.3f, wetness = 1f)
        add("el_snow", "Kar", "Elementler", Tips.splatter(15), baseRadius = 0.6f, spacing = 0.8f, pressureShape = 0.9f, pressureScatter = 0.5f)

        // ── Sprays ───────────────────────────────────────────────────────────
        add("sp_spray", "Sprey Boya", "Spreyler", Tips.grain(16, 28, 0.55), baseRadius = 0.1f, spacing = 0.8f, scatter = 0.6f, pressureShape = 0.5f, wetness = 1f)
        add("sp_graf", "Graffiti", "Spreyler", flow = 0.4f, baseRadius = 0.04f, spacing = 0.7f, scatter = 0.35f, pressureShape = 0.03f)

        // ── Retouch ──────────────────────────────────────────────────────────
        add("tc_soft", "Yumuşak Rötuş", "Rötuş", flow = 0.2f, baseRadius = 0.06f, spacing = 0.5f, scatter = 0.35f)
        add("tc_grain", "Gren Rötuş", "Rötuş", Tips.grain(17, 20, 0.5), baseRadius = 0.1f, spacing = 0.6f, scatter = 0.5f, wetness = 1f)

        // ── Vintage ──────────────────────────────────────────────────────────
        add("vt_print", "Eski Baskı", "Vintage", Tips.grain(18, 10, 0.4), baseRadius = 0.1f, spacing = 0.6f, wetness = 1f)
        add("vt_blot", "Mürekkep Lekesi", "Vintage", Tips.splatter(19), baseRadius = 0.3f, spacing = 0.7f, pressureShape = 0.15f, pressureScatter = 0.3f)

        // ── Luminance ────────────────────────────────────────────────────────
        add("lu_glow", "Işıltı", "Parıltı", flow = 0f, baseRadius = 0.04f, spacing = 0.7f, scatter = 0.08f)
        add("lu_spark", "Kıvılcım", "Parıltı", Tips.splatter(20, 5), baseRadius = 0.8f, spacing = 0.8f, pressureShape = 0.8f, pressureScatter = 0.8f)

        // ── Industrial ───────────────────────────────────────────────────────
        add("in_steel", "Çelik", "Endüstriyel", Tips.bristles(21, 40, 0.1f), baseRadius = 0.04f, spacing = 0.8f, smoothing = true)
        add("in_concrete", "Beton", "Endüstriyel", Tips.grain(22, 12, 0.5), baseRadius = 0.12f, spacing = 0.7f, pressureShape = 0.2f, wetness = 1f)

        // ── Organic ──────────────────────────────────────────────────────────
        add("og_grass", "Ot", "Organik", Tips.bristles(23, 8, 0.3f), baseRadius = 0.15f, spacing = 0.5f, pressureScatter = 0.3f, smoothing = true)
        add("og_twig", "Dal", "Organik", Tips.bristles(24, 5, 0.3f), baseRadius = 0.08f, spacing = 0.5f, smoothing = true)

        // ── Watercolor ───────────────────────────────────────────────────────
        add("wa_water", "Suluboya", "Su", flow = 0.3f, baseRadius = 0.05f, spacing = 0.5f, scatter = 0.22f, rotationJitter = 0.6f)
        add("wa_wet", "Islak Fırça", "Su", Tips.bristles(25, 20, 0.15f), baseRadius = 0.05f, spacing = 0.6f, scatter = 0.3f, smoothing = true)
        add("wa_blot", "Su Lekesi", "Su", Tips.grain(26, 7, 0.45, 0.4f), baseRadius = 0.12f, spacing = 0.8f, scatter = 0.25f, pressureShape = 0.1f, wetness = 1f)

        // ── Wet Brush ────────────────────────────────────────────────────────
        // Output blend modes 1..3 select the wet-paint, water and dryer behaviours.
        add("wb_paint", "Suluboya", "Islak Boya", spacing = 0.35f, sizeJitter = 0.9f, scatter = 1f, outputBlend = 1, inkStartWidth = 1f)
        add("wb_wash", "Lavis", "Islak Boya", spacing = 0.5f, scatter = 0.55f, outputBlend = 1, inkStartWidth = 1.6f)
        add("wb_dry", "Kuru Fırça", "Islak Boya", spacing = 0.3f, scatter = 1.3f, outputBlend = 1, inkStartWidth = 0.25f)
        add("wb_drop", "Damla", "Islak Boya", spacing = 0.6f, scatter = 0.8f, outputBlend = 1, inkStartWidth = 2.2f)
        // This is the only preset with outputBlend = 2, and wb_dryer is the only one with 3. Every
        // brush outside this group keeps the default 0.
        add("wb_water", "Su", "Islak Boya", spacing = 0.5f, outputBlend = 2, inkStartWidth = 1.3f)
        add("wb_dryer", "Kurutucu", "Islak Boya", spacing = 0.6f, outputBlend = 3, inkStartWidth = 1f)

        // ── Erasers ──────────────────────────────────────────────────────────
        add("er_hard", "Sert Silgi", "Silgi", spacing = 0.1f)
        add("er_soft", "Yumuşak Silgi", "Silgi", flow = 0.3f, baseRadius = 0.06f, spacing = 0.3f)
        add("er_grain", "Gren Silgi", "Silgi", Tips.grain(27, 18, 0.5), baseRadius = 0.08f, spacing = 0.4f, wetness = 1f)
        add("er_air", "Hava Silgisi", "Silgi", flow = 0f, baseRadius = 0.05f, spacing = 0.5f, scatter = 0.15f, rotationJitter = 0.5f)
        add("er_pencil", "Kalem Silgisi", "Silgi", flow = 0.9f, baseRadius = 0.05f, spacing = 0.5f, scatter = 0.55f, rotationJitter = 0.7f)
        add("er_pressure", "Baskılı Silgi", "Silgi", spacing = 0.05f, sizeJitter = 1.4f, scatter = 1f, rotationJitter = 0.4f)
        add("er_dry", "Kuru Fırça Silgisi", "Silgi", Tips.bristles(28, 11, 0.45f), baseRadius = 0.05f, spacing = 0.6f, scatter = 0.85f, rotationJitter = 0.5f, smoothing = true)
        // This preset and the charcoal, spray, splat and marker erasers below repeat pt_oil,
        // ch_stick, sp_spray, vt_blot and dr_marker except for the tip's first number. Editing one
        // of a pair leaves the other unchanged.
        add("er_oil", "Yağlı Fırça Silgisi", "Silgi", Tips.bristles(29, 26), baseRadius = 0.06f, spacing = 0.5f, smoothing = true)
        add("er_charcoal", "Kömür Silgisi", "Silgi", Tips.grain(30, 16, 0.4), baseRadius = 0.06f, spacing = 0.4f, scatter = 0.9f, rotationJitter = 0.8f, wetness = 1f)
        add("er_chalk", "Tebeşir Silgisi", "Silgi", Tips.grain(31, 9, 0.5), baseRadius = 0.1f, spacing = 0.6f, scatter = 0.8f, pressureShape = 0.2f, wetness = 1f)
        add("er_spray", "Sprey Silgi", "Silgi", Tips.grain(32, 28, 0.55), baseRadius = 0.1f, spacing = 0.8f, scatter = 0.6f, pressureShape = 0.5f, wetness = 1f)
        add("er_splat", "Leke Silgisi", "Silgi", Tips.splatter(33), baseRadius = 0.3f, spacing = 0.7f, pressureShape = 0.15f, pressureScatter = 0.3f)
        // density = 1f is the default written out. dr_marker, ca_pen and ca_flat lower it to
        // between 0.22 and 0.6.
        add("er_square", "Kare Silgi", "Silgi", Tips.square(), baseRadius = 0.05f, spacing = 0.8f, density = 1f)
        add("er_flat", "Düz Uç Silgi", "Silgi", Tips.square(), baseRadius = 0.04f, spacing = 0.6f, hardness = 40f, density = 0.3f)
        add("er_marker", "Marker Silgisi", "Silgi", Tips.square(), baseRadius = 0.05f, spacing = 0.8f, hardness = 35f, density = 0.6f)

        // Display names repeat across categories ("Suluboya" and "Kuru Fırça" each appear twice),
        // so the id strings are the only distinct key.
        return brushes
    }
}
