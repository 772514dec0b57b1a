package com.daltario.studio.canvas

import android.graphics.Bitmap

/**
 * Fırça tanımı. Tip sprite'ını yalnızca gerektiğinde üretir; düz yuvarlakta
 * tip bitmap'i yok.
 */
class Brush(
    val id: String,
    val name: String,
    val category: String,
    /** Tip alfa sprite'ı; null = yuvarlak nokta. */
    val tip: Bitmap? = null,
    /** Yuvarlak-tip sertliği 0..1; tip varsa yok sayılır. */
    val hardness: Float = 1f,
    /** Nokta aralığı, tip boyutunun yüzdesi (düşük = pürüzsüz çizgi). Varsayılan 8%. */
    val spacing: Float = 0.08f,
    /** Basınç→boyut tabanı ve eğrisi. */
    val sizeMin: Float = 0.12f,
    val sizeGamma: Float = 0.8f,
    /** Damga başına opaklık çarpanı 0..1 (düşük = yavaş birikim). */
    val flow: Float = 1f,
    /** Basıncı akışa da bağla. */
    val flowPressure: Float = 0f,
    /** Damga başına rastgele sapma (fraksiyon, 0..1). */
    val scatter: Float = 0f,
    /** Damga başına boyut titremesi 0..1. */
    val sizeJitter: Float = 0f,
    /** Tipi vuruş yönüne göre döndür. */
    val followStroke: Boolean = false,
    /** Tip açısı (derece). */
    val angle: Float = 0f,
    /** Açı titremesi (derece). */
    val angleJitter: Float = 0f,
    /** Tip ekssantrikliği: 1 = dönel, <1 = basık oval. */
    val roundness: Float = 1f,
    /** Islak karışım modu (0 = kapalı). */
    val wet: Int = 0,
    /** Islak karışımda su oranı. */
    val wetWater: Float = 1f,
    /** Radyal bloom yarıçapı, boyutun katı (0 = kapalı). */
    val glow: Float = 0f,
    /** Bloom'da tip sertliğinin yarıçaptaki dönüm noktası 0..1. */
    val glowCore: Float = 0.55f,
    /** Damga başına opaklık titremesi 0..1. */
    val opacityJitter: Float = 0f,
) {
    /**
     * Vuruş/önizlemenin kullandığı tip bitmap'i; düz yuvarlakta null, tip yoksa
     * [Tips.softRound] ile üretilir. İlk kullanımda bir kez hesaplanır.
     */
    val stampTip: Bitmap? by lazy { if (isPlainRound()) null else tip ?: Tips.softRound(hardness) }

    /** Tip yoksa ve neredeyse tam sertse düz yuvarlak sayılır. */
    fun isPlainRound() = tip == null && hardness >= 0.99f

    /**
     * A brush's stampTip is computed once per instance on first access, then reused by every
     * caller of that instance.
     */
    companion object {
        /**
         * Only id, name and category are given, so tip is null and hardness is 1f. That makes
         * isPlainRound() true, stampTip stays null and Tips.softRound is never called for this
         * brush.
         */
        val ROUND = Brush("round", "Yuvarlak", "Mürekkep")
    }
}
