/*
 * Keeps the app's current display language in Compose state and turns Turkish UI strings into
 * English or Russian when they are shown. load() picks the language from a private preferences
 * entry, or from the system locale when nothing is saved. set() changes the language and writes it
 * back, while setForTest() changes it without writing. The translation table is built once, when
 * the object is first touched, by parsing the pipe-separated RAW block into whole-string entries
 * plus regex templates for rows that contain numbered placeholders. tr() reads the current
 * language on every call, so Compose code that calls it during composition is recomposed when the
 * language changes, and until load() or set() runs every string passes through unchanged as
 * Turkish.
 */
package com.daltario.studio.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

/**
 * Çeviri (TR kaynaklı). Üç dil destekler: Türkçe (kaynak), İngilizce,
 * Rusça. TR kaynağı, EN ve RU çevirilerine tek yerde eşlenir:
 *  - exact[TR] = Array(EN, RU)
 *  - tpls: {0}/{1} yer tutuculu kalıplar (İngilizce + Rusça).
 * tr(): dil TR ise metin aynen döner → tam eşleme → kalıp eşleşmesi (yer tutucu
 * metinleri özyinelemeli çevrilir). Eşleşme yoksa metin aynen döner; baştaki ve
 * sondaki boşluklar korunur.
 */
object I18n {
    /**
     * Preferences file name and key that hold the chosen language's code string; load() and set()
     * must use the same pair for a choice to survive a restart.
     */
    private const val PREFS = "inky_settings"
    private const val KEY = "lang"

    /**
     * Backed by Compose snapshot state, so any composable that reads lang, directly or through
     * tr(), is invalidated when load(), set() or setForTest() replaces the value. It starts as TR,
     * which makes tr() return its input unchanged until a language is loaded.
     */
    private val langState = mutableStateOf(Lang.TR)
    /**
     * Read-only view: langState is private, and only load(), set() and setForTest() ever write it.
     */
    val lang: Lang get() = langState.value

    // Tam eşleme: TR → Array(EN, RU)
    private val exact = HashMap<String, Array<String>>()

    // Desenli eşleme: TR kalıbı (regex) + EN/RU yer tutuculu şablonlar
    private class Tpl(val rx: Regex, val en: String, val ru: String)
    /**
     * Templates are tried in the order their rows appear in RAW, and the first one that matches
     * the whole string wins, so a specific pattern has to sit above any looser one that could also
     * match the same text.
     */
    private val tpls = ArrayList<Tpl>()

    /**
     * Should run before the UI first reads lang. It only reads preferences and never writes them,
     * so the locale-based fallback is worked out again on every launch until set() stores an
     * explicit choice.
     */
    fun load(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The null default means a fresh install yields null here, and null matches no entry's
        // code.
        val code = sp.getString(KEY, null)
        // A stored code that matches no Lang entry is treated the same as a missing one. Example:
        // with nothing saved, a device language of "ru" gives RU, "tr" gives TR, and "de" or any
        // other code gives EN.
        langState.value = Lang.entries.find { it.code == code }
            ?: when (Locale.getDefault().language) {
                "tr" -> Lang.TR
                "ru" -> Lang.RU
                else -> Lang.EN
            }
    }

    /** Yalnızca testler için dili doğrudan ayarlar (kalıcılık olmadan). */
    @androidx.annotation.VisibleForTesting
    internal fun setForTest(l: Lang) { langState.value = l }

    /**
     * Writes to the same preferences file and key that load() reads, so the choice is picked up
     * again on the next launch.
     */
    fun set(ctx: Context, l: Lang) {
        // The state is updated before the write, so the UI switches at once. apply() updates the
        // in-memory preferences immediately and saves to disk in the background, so this call does
        // not block on storage.
        langState.value = l
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, l.code).apply()
    }

    /**
     * Lookups are keyed on the exact, case-sensitive Turkish text. A string that differs from its
     * RAW row in letter case, inner spacing or punctuation comes back untranslated.
     */
    fun tr(s: String): String {
        // Empty input returns before trim(). In Turkish mode neither table is consulted, so
        // strings that have no RAW row are still shown exactly as written.
        if (lang == Lang.TR || s.isEmpty()) return s
        val t = s.trim()
        // Whitespace-only input has nothing to translate and is returned with its whitespace
        // intact.
        if (t.isEmpty()) return s
        // trim() removes only leading and trailing whitespace, and t begins with a non-whitespace
        // character, so the first occurrence of t starts right after the leading whitespace.
        // Example: s = "  Kaydet\n" gives t = "Kaydet", idx = 2, pre = "  " and suf = "\n", so
        // English mode returns "  Save\n".
        val idx = s.indexOf(t)
        val pre = s.substring(0, idx)
        val suf = s.substring(idx + t.length)
        // Column index for both the exact arrays and the template choice: 0 selects English, and
        // any language other than EN that reaches this line gets the Russian column.
        val i = if (lang == Lang.EN) 0 else 1
        // Whole-string entries are checked before templates, so a string with a fixed translation
        // is never broken apart by a pattern that also happens to match it.
        exact[t]?.let { return pre + it[i] + suf }
        for (p in tpls) {
            // matchEntire needs the pattern to cover all of t. A template that would match only
            // part of the text is skipped, and the next one is tried.
            val m = p.rx.matchEntire(t) ?: continue
            // The template text comes from the chosen column. String.replace substitutes every
            // occurrence of a marker, so a translation may repeat placeholders or put them in a
            // different order. For example, "{0} kare kaydedildi" becomes "Сохранено кадров: {0}
            // …" in Russian.
            var r = if (i == 0) p.en else p.ru
            // Group g fills placeholder {g-1}, so captures are numbered by their position in the
            // Turkish text, and each captured piece is translated on its own first. Example in
            // English: "Kopya Katman 3" matches "Kopya {0}" with the group "Katman 3". That group
            // matches "Katman {0}" and becomes "Layer 3", giving "Copy Layer 3", while the bare
            // "3" matches nothing and is kept as it is.
            for (g in 1 until m.groupValues.size) {
                r = r.replace("{${g - 1}}", tr(m.groupValues[g]))
            }
            return pre + r + suf
        }
        // When no row matches, the original s is returned with its padding, so untranslated text
        // falls back to the Turkish source rather than to an empty string.
        return s
    }

    // ---- Veri: her satır "TR|EN|RU" ----
    private const val RAW = """
Kaydet|Save|Сохранить
Kaydedildi|Saved|Сохранено
Kaydediliyor…|Saving…|Сохранение…
Ana menü|Main menu|Главное меню
Geri al|Undo|Отменить
Yinele|Redo|Повторить
Vazgeç|Cancel|Отмена
Tamam|OK|ОК
Sil|Delete|Удалить
Temizle|Clear|Очистить
Kopyala|Copy|Копировать
Kes|Cut|Вырезать
Taşı|Move|Переместить
Aç|Open|Открыть
Çoğalt|Duplicate|Дублировать
Oluştur|Create|Создать
Yeniden adlandır|Rename|Переименовать
Seçenekler|Options|Параметры
Kapat|Close|Закрыть
Ekle|Add|Добавить
Sıfırla|Reset|Сбросить
Uygula|Apply|Применить
Dil|Language|Язык
Normal|Normal|Обычный
Çarpma|Multiply|Умножение
Ekran|Screen|Экран
Kaplama|Overlay|Перекрытие
Koyulaştır|Darken|Затемнение
Açıklaştır|Lighten|Осветление
Kutuları varsayılan yerine al|Reset boxes to default positions|Вернуть блоки на места
Kutuları düzenle|Arrange boxes|Расставить блоки
Araç çubuğunu çevir (dikey/yatay)|Rotate toolbar (vertical/horizontal)|Повернуть панель инструментов
Fırça kutusunu çevir|Rotate brush box|Повернуть блок кистей
Sürgüleri çevir|Rotate sliders|Повернуть ползунки
Geri al kutusunu çevir|Rotate undo box|Повернуть блок отмены
Yakınlaştırma kutusunu çevir|Rotate zoom box|Повернуть блок масштаба
PNG olarak dışa aktar|Export as PNG|Экспорт в PNG
Sadece kalem modu|Stylus-only mode|Только стилус
Araç çarkı|Tool wheel|Колесо инструментов
Görünümü sıfırla|Reset view|Сбросить вид
Tüm katmanları temizle|Clear all layers|Очистить все слои
Ekrana sığdır|Fit to screen|По размеру экрана
Döndürmeyi sıfırla|Reset rotation|Сбросить поворот
Renk paleti|Color palette|Палитра
PNG dışa aktar|Export PNG|Экспорт PNG
Görsel ekle|Add image|Добавить изображение
Referans görsel|Reference image|Референс
Renk seçici|Color picker|Пипетка
Otomatik düzeltme|Auto-correct|Автокоррекция
Çizgi bitince yamukluk ve dalgalanmaları düzeltir; köşeler ve uçlar korunur.|Fixes wobbles and uneven spots when the stroke ends; corners and ends are kept.|Исправляет неровности и дрожание после штриха; углы и концы сохраняются.
StreamLine|StreamLine|StreamLine
Titremeyi önler: yavaş çizerken güçlü, hızlı çizerken gecikmesiz süzer.|Reduces jitter: filters strongly when drawing slowly and without lag when drawing fast.|Убирает дрожание: сильно при медленном рисовании и без задержки при быстром.
Yumuşatma|Smoothing|Сглаживание
Kapalı|Off|Выкл.
Yüksek değer çizgiyi daha pürüzsüz yapar ama kalemin gerisinde kalır.|Higher values make lines smoother but lag behind the pen.|Чем выше значение, тем глаже линия, но она отстаёт от пера.
Referans|Reference|Референс
Referansı kapat|Close reference|Закрыть референс
Referansı gizle / göster|Hide / show reference|Скрыть / показать референс
Yatay çevir|Flip horizontally|Отразить по горизонтали
Kapat|Close|Закрыть
Boyutlandır|Resize|Изменить размер
Zoom'u sıfırla|Reset zoom|Сбросить масштаб
Referans görsel açılamadı|Could not open reference image|Не удалось открыть референс
Suluboya|Watercolor|Акварель
Animasyon yardımcısı|Animation assist|Помощник анимации
Proje türü|Project type|Тип проекта
Piksel tabanlı|Pixel-based (raster)|Растровый
Piksel tabanlı: Photoshop gibi, katmanlar gerçek piksel verisidir; fırça doğrudan piksele işlenir. Tuval boyutu sınırlıdır.|Pixel-based: like Photoshop, layers are real pixel data and the brush paints straight into pixels. Canvas size is limited.|Растровый: как в Photoshop, слои — реальные пиксели, кисть рисует прямо в пикселях. Размер холста ограничен.
Vektör: çizgiler vektör olarak saklanır, yakınlaştırınca ve her boyutta keskin kalır.|Vector: strokes are stored as vectors and stay sharp when zoomed and at any size.|Вектор: штрихи хранятся как векторы и остаются чёткими при любом масштабе.
Piksel tabanlıya çevir|Convert to pixel-based|Преобразовать в растровый
Piksel tabanlı proje|Pixel-based project|Растровый проект
Çevir|Convert|Преобразовать
Bütün katmanlar belge çözünürlüğünde piksellere dönüştürülür; çizgiler artık vektör olarak düzenlenemez. Bu işlem geri alınamaz ve geri al geçmişi silinir.|All layers are converted to pixels at the document resolution; strokes can no longer be edited as vectors. This can't be undone and the undo history is cleared.|Все слои преобразуются в пиксели в разрешении документа; штрихи больше нельзя редактировать как векторы. Это нельзя отменить, история отмены будет очищена.
Piksel sanatı|Pixel art|Пиксель-арт
Piksel sanatı: fırça ve silgi kare hücrelere oturur, kenar yumuşatması olmaz. Hücre boyutu belge pikselidir. Vektör ve piksel tabanlı projelerde çalışır.|Pixel art: the brush and eraser snap to square cells with no anti-aliasing. Cell size is in canvas pixels. Works in vector and pixel-based projects.|Пиксель-арт: кисть и ластик привязываются к квадратным ячейкам без сглаживания. Размер ячейки — в пикселях холста. Работает в векторных и растровых проектах.
Açınca fırça ve silgi kare hücrelere oturur (piksel sanatı çizimi). Kapalıyken normal yumuşak fırça kullanılır.|When on, the brush and eraser snap to square cells (pixel-art drawing). When off, the normal smooth brush is used.|Когда включено, кисть и ластик привязываются к квадратным ячейкам (пиксель-арт). Когда выключено — обычная мягкая кисть.
Kalem modu|Pen mode|Режим пера
Fırça|Brush|Кисть
Katmanlar|Layers|Слои
Menü|Menu|Меню
Yumuşatma|Smoothing|Сглаживание
Arayüzü gizle|Hide interface|Скрыть интерфейс
Hakkında|About|О программе
Proje açılamadı|Could not open the project|Не удалось открыть проект
Görsel açılamadı|Could not open the image|Не удалось открыть изображение
Dışa aktarılıyor…|Exporting…|Экспорт…
Galeriye kaydedildi (Pictures/DaltaRio)|Saved to the gallery (Pictures/DaltaRio)|Сохранено в галерею (Pictures/DaltaRio)
Kaydedilemedi|Could not save|Не удалось сохранить
GIF hazırlanıyor…|Preparing GIF…|Подготовка GIF…
GIF galeriye kaydedildi (Pictures/DaltaRio)|GIF saved to the gallery (Pictures/DaltaRio)|GIF сохранён в галерею (Pictures/DaltaRio)
GIF kaydedilemedi|Could not save the GIF|Не удалось сохранить GIF
Kareler dışa aktarılıyor…|Exporting frames…|Экспорт кадров…
{0} kare kaydedildi (Pictures/DaltaRio)|{0} frames saved (Pictures/DaltaRio)|Сохранено кадров: {0} (Pictures/DaltaRio)
Fırçalar okunuyor…|Reading brushes…|Чтение кистей…
Damlayı tuvale bırak (paneller üstüne değil)|Drop the swatch on the canvas (not on panels)|Бросьте каплю на холст (не на панели)
Çarkı geri getirmek için: Menü > Araç çarkı|To bring the wheel back: Menu > Tool wheel|Чтобы вернуть колесо: Меню > Колесо инструментов
Sadece kalem çizer|Only the pen draws|Рисует только стилус
Parmakla da çizilir|Finger drawing is on|Можно рисовать и пальцем
Yumuşatma %{0}|Smoothing {0}%|Сглаживание {0}%
Başlatılıyor|Starting|Запуск
Renk paletleri|Color palettes|Цветовые палитры
Fırça kitaplığı|Brush library|Библиотека кистей
Fırça önizlemeleri|Brush previews|Превью кистей
Projeler|Projects|Проекты
Hazırlanıyor|Preparing|Подготовка
Hazır|Ready|Готово
"{0}" açılıyor…|Opening "{0}"…|Открывается «{0}»…
Damlayı kâğıdın üzerine bırak|Drop the swatch on the paper|Бросьте каплю на лист
Alfa kilidi açıkken boş alan boyanamaz|Empty areas can't be filled while alpha lock is on|При блокировке альфа-канала пустую область залить нельзя
Boyanacak alan bulunamadı|No area to fill was found|Область для заливки не найдена
En fazla 2 suluboya katmanı|At most 2 watercolor layers|Не более 2 акварельных слоёв
Aktif katman suluboya katmanı değil|The active layer is not a watercolor layer|Активный слой не акварельный
Bu suluboya adımı için bellek dolu|Memory is full for this watercolor step|Недостаточно памяти для этого акварельного шага
Aktif katman bir görsel katmanı değil|The active layer is not an image layer|Активный слой не является слоем изображения
Suluboya katmanında sihirli değnek çalışmaz|The magic wand doesn't work on watercolor layers|Волшебная палочка не работает на акварельном слое
Alan bulunamadı|Area not found|Область не найдена
Önce bir alan seç|Select an area first|Сначала выделите область
Seçim işlemleri vektör çizim katmanlarında çalışır|Selection operations work on vector drawing layers|Операции с выделением работают на векторных слоях
Seçili alanda çizim yok|There is no drawing in the selected area|В выделенной области нет рисунка
Suluboya katmanı dönüştürülemez|Watercolor layers can't be transformed|Акварельный слой нельзя трансформировать
Bu katmanda dönüştürülecek çizim yok|There is nothing to transform on this layer|На этом слое нечего трансформировать
Alfa kilidi açıkken silinemez|Can't erase while alpha lock is on|При блокировке альфа-канала стирать нельзя
Suluboya katmanında yalnızca suluboya fırçaları çalışır|Only watercolor brushes work on a watercolor layer|На акварельном слое работают только акварельные кисти
Aktif katman gizli|The active layer is hidden|Активный слой скрыт
Katman kilitli|The layer is locked|Слой заблокирован
Son katman silinemez|The last layer can't be deleted|Последний слой удалить нельзя
En fazla {0} katman|At most {0} layers|Не более {0} слоёв
En fazla {0} kare/katman|At most {0} frames/layers|Не более {0} кадров/слоёв
Katman {0}|Layer {0}|Слой {0}
Kare {0}|Frame {0}|Кадр {0}
Suluboya {0}|Watercolor {0}|Акварель {0}
Görsel {0}|Image {0}|Изображение {0}
Görsel|Image|Изображение
{0} kopya|{0} copy|{0} копия
Kopya {0}|Copy {0}|Копия {0}
Kesilen {0}|Cut {0}|Вырезано {0}
Taşınan {0}|Moved {0}|Перемещено {0}
Arka plan rengi|Background color|Цвет фона
Katmanı yeniden adlandır|Rename layer|Переименовать слой
Görseli taşı / ölçekle|Move / scale image|Переместить / масштабировать
Katmanı doldur|Fill layer|Залить слой
Referansa gönder|Send to reference|Отправить в референс
Alfa kilidi|Alpha lock|Блокировка альфа
Kırpma maskesi|Clipping mask|Обтравочная маска
Katman kilidi|Layer lock|Блокировка слоя
Yukarı taşı|Move up|Переместить выше
Aşağı taşı|Move down|Переместить ниже
Opaklık %{0}|Opacity {0}%|Непрозрачность {0}%
Karışım modu|Blend mode|Режим наложения
Seçim|Selection|Выделение
Kement|Lasso|Лассо
Çokgen|Polygon|Многоугольник
Dikdörtgen|Rectangle|Прямоугольник
Elips|Ellipse|Эллипс
Sihirli değnek|Magic wand|Волшебная палочка
Serbest çiz; bırakınca çizgi otomatik kapanır|Draw freehand; the line closes automatically on release|Рисуйте от руки; линия замкнётся сама
Köşelere dokun; ilk noktaya dokunarak kapat|Tap the corners; tap the first point to close|Коснитесь углов; коснитесь первой точки, чтобы замкнуть
Sürükleyerek alan çiz|Drag to draw an area|Протяните, чтобы выделить область
Dokunduğun renk ya da alan seçilir|The tapped color or area is selected|Выделяется цвет или область, которой вы коснулись
Çokgeni kapat|Close polygon|Замкнуть многоугольник
Çıkar|Subtract|Вычесть
Ters seç|Invert|Инвертировать
Dönüşüm|Transform|Трансформация
Yatay çevir|Flip horizontal|Отразить по горизонтали
Dikey çevir|Flip vertical|Отразить по вертикали
Taşıma mesafesi|Move distance|Шаг перемещения
Mıknatıs açık: düz çizgi + 15° döndürme|Magnet on: straight line + 15° rotation|Магнит вкл.: прямая линия + поворот по 15°
Mıknatıs kapalı (serbest)|Magnet off (free)|Магнит выкл. (свободно)
Mıknatıs açıkken nesneyi sağa/sola/yukarı/aşağı kaydırınca (ya da 45° çapraza) düz çizgide gider; sarı çizgi kılavuzdur.|With the magnet on, dragging an object left/right/up/down (or at 45°) moves it in a straight line; the yellow line is the guide.|При включённом магните объект при перетаскивании влево/вправо/вверх/вниз (или под 45°) движется по прямой; жёлтая линия — направляющая.
Köşe: orantılı büyüt/küçült · Kenar: genişlet (karşıya geçirirsen yansıtır) · Üstteki daire: döndür · Dışından sürükle: taşı|Corner: scale proportionally · Edge: stretch (drag past the opposite edge to mirror) · Top circle: rotate · Drag outside: move|Угол: пропорциональный масштаб · Край: растянуть (за противоположный край — отражение) · Верхний круг: повернуть · Перетаскивание снаружи: переместить
Açık|On|Вкл
Kapalı|Off|Выкл
{0} kare|{0} frames|Кадров: {0}
Her katman bir kare olur|Each layer becomes a frame|Каждый слой становится кадром
Açınca altta kare şeridi çıkar: kare ekle, kopyala, soğan zarıyla önceki kareyi görerek çiz, oynat, GIF olarak kaydet.|When on, a frame strip appears at the bottom: add and copy frames, draw while seeing the previous frame through onion skin, play, and save as GIF.|После включения внизу появится лента кадров: добавляйте и копируйте кадры, рисуйте, видя предыдущий кадр сквозь кальку, воспроизводите и сохраняйте GIF.
Hız|Speed|Скорость
{0} kare/sn|{0} fps|{0} к/с
Oynatma|Playback|Воспроизведение
Döngü|Loop|Цикл
İleri-geri|Ping-pong|Туда-обратно
Tek sefer|One shot|Один раз
Soğan zarı|Onion skin|Калька
Önceki kare|Previous frame|Предыдущий кадр
Sonraki kare|Next frame|Следующий кадр
Opaklık|Opacity|Непрозрачность
Renkli (önceki kırmızı, sonraki yeşil)|Tinted (previous red, next green)|С цветом (предыдущий красный, следующий зелёный)
Çizim|Drawing|Рисунок
Her çizgide yeni kare|New frame after each stroke|Новый кадр после каждого штриха
Dışa aktar|Export|Экспорт
PNG dizisi|PNG sequence|Последовательность PNG
Kareye bir kez dokun: seç. Seçili kareye tekrar dokun: tutma süresi, kopyala, arka/ön plan, sil.|Tap a frame once to select it. Tap the selected frame again for hold time, copy, background/foreground, delete.|Коснитесь кадра, чтобы выбрать. Коснитесь выбранного ещё раз: задержка, копия, фон/передний план, удаление.
Tutma|Hold|Задержка
Arka plan yap (hep altta)|Make background (always below)|Сделать фоном (всегда снизу)
Ön plan yap (hep üstte)|Make foreground (always on top)|Сделать передним планом (всегда сверху)
Kare yap|Make frame|Сделать кадром
Arka|BG|Фон
Ön|FG|Перед
Arka plan|Background|Фон
Ön plan|Foreground|Передний план
Projelerim|My projects|Мои проекты
Görselden başla|Start from image|Начать с изображения
Yeni tuval|New canvas|Новый холст
Henüz proje yok|No projects yet|Проектов пока нет
Yeni bir tuval açarak başla|Start by creating a new canvas|Начните с создания нового холста
Proje silinsin mi?|Delete project?|Удалить проект?
"{0}" kalıcı olarak silinecek. Bu işlem geri alınamaz.|"{0}" will be deleted permanently. This can't be undone.|«{0}» будет удалён навсегда. Это действие нельзя отменить.
Boş bir sayfa aç|Open a blank page|Открыть пустую страницу
Önizleme yok|No preview|Нет превью
En az {0} piksel olmalı|Must be at least {0} pixels|Не менее {0} пикселей
En fazla {0} piksel olabilir|At most {0} pixels|Не более {0} пикселей
Tuval çok büyük (en fazla {0} milyon piksel)|Canvas is too large (max {0} million pixels)|Холст слишком большой (макс. {0} млн пикселей)
Boyut|Size|Размер
Özel|Custom|Свой
Genişlik|Width|Ширина
Yükseklik|Height|Высота
Ad|Name|Название
Yatay 4:3|Landscape 4:3|Альбомная 4:3
Kare|Square|Квадрат
Dikey 3:4|Portrait 3:4|Портретная 3:4
Dikey HD|Portrait HD|Портретная HD
Tuval {0}|Canvas {0}|Холст {0}
Adsız|Untitled|Без названия
Çizim modu|Drawing mode|Режим рисования
Mod|Mode|Режим
Vektör|Vector|Вектор
Piksel|Pixel|Пиксель
Piksel boyutu|Pixel size|Размер пикселя
Izgara|Grid|Сетка
Izgarayı göster|Show grid|Показать сетку
Piksel {0}×{1}|Pixel {0}×{1}|Пиксель {0}×{1}
Vektör: yumuşak çizgiler, her boyutta keskin kalır. Piksel: kare hücrelere oturan, kenarı yumuşatılmamış piksel sanatı.|Vector: smooth lines that stay sharp at any size. Pixel: pixel art snapped to square cells with hard edges.|Вектор: плавные линии, чёткие при любом размере. Пиксель: пиксель-арт по квадратным ячейкам с резкими краями.
Piksel modunda fırça ve silgi hücrelere oturur; dolgu ve katmanlar aynı şekilde çalışır. Hücre boyutu belge pikselidir.|In pixel mode the brush and eraser snap to cells; fill and layers work the same way. Cell size is in canvas pixels.|В пиксельном режиме кисть и ластик привязываются к ячейкам; заливка и слои работают как обычно. Размер ячейки — в пикселях холста.
Piksel modu: {0} px hücre|Pixel mode: {0} px cell|Пиксельный режим: ячейка {0} px
Vektör modu|Vector mode|Векторный режим
Piksel modu|Pixel mode|Пиксельный режим
Klasörü sil|Delete folder|Удалить папку
Burada fırça yok|No brushes here|Здесь нет кистей
Silgi Kitaplığı|Eraser library|Библиотека ластиков
Fırça Kitaplığı|Brush library|Библиотека кистей
{0} fırça|{0} brushes|Кистей: {0}
"{0}" klasörü ve içindeki {1} fırça silinsin mi?|Delete the "{0}" folder and its {1} brushes?|Удалить папку «{0}» и {1} кистей в ней?
"{0}" fırçası silinsin mi?|Delete the brush "{0}"?|Удалить кисть «{0}»?
İçe aktar (.abr, PNG)|Import (.abr, PNG)|Импорт (.abr, PNG)
{0} fırça eklendi|{0} brushes added|Добавлено кистей: {0}
İçe aktarma başarısız|Import failed|Не удалось импортировать
Dosya açılamadı|Could not open the file|Не удалось открыть файл
Dosya çok küçük|The file is too small|Файл слишком мал
Desteklenmeyen ABR sürümü ({0})|Unsupported ABR version ({0})|Неподдерживаемая версия ABR ({0})
Dosyada okunabilir fırça ucu bulunamadı|No readable brush tip found in the file|В файле не найдено читаемых наконечников кистей
İçe aktarılan|Imported|Импортированные
Eskiz|Sketch|Эскиз
Mürekkep|Ink|Тушь
Boyama|Painting|Живопись
Sanatsal|Artistic|Художественные
Kaligrafi|Calligraphy|Каллиграфия
Airbrush|Airbrush|Аэрограф
Dokular|Textures|Текстуры
Soyut|Abstract|Абстракция
Kömürler|Charcoals|Угли
Elementler|Elements|Элементы
Spreyler|Sprays|Спреи
Rötuş|Retouch|Ретушь
Vintage|Vintage|Винтаж
Parıltı|Glow|Свечение
Endüstriyel|Industrial|Индустриальные
Organik|Organic|Органика
Su|Water|Вода
Islak Boya|Wet paint|Мокрая краска
Silgi|Eraser|Ластик
Neon|Neon|Неон
Yuvarlak|Round|Круглая
HB Kurşun|HB Pencil|Карандаш HB
6B Kurşun|6B Pencil|Карандаш 6B
Renkli Kalem|Colored pencil|Цветной карандаш
Stüdyo Kalemi|Studio pen|Студийное перо
Teknik Kalem|Technical pen|Технич. перо
Mürekkep Fırçası|Ink brush|Кисть для туши
Marker|Marker|Маркер
Monoline|Monoline|Монолиния
Keçeli Kalem|Felt-tip pen|Фломастер
Yağlı Boya|Oil paint|Масло
Düz Fırça|Flat brush|Плоская кисть
Akrilik|Acrylic|Акрил
Guaş|Gouache|Гуашь
Kuru Fırça|Dry brush|Сухая кисть
Kaligrafi Kalemi|Calligraphy pen|Каллиграфическое перо
Fırça Kalemi|Brush pen|Кисть-перо
Düz Uç|Flat nib|Плоский наконечник
Yumuşak|Soft|Мягкая
Orta|Medium|Средняя
Sert|Hard|Жёсткая
Gren|Grain|Зерно
Kirli|Grunge|Гранж
Noktalar|Dots|Точки
Kömür Çubuğu|Charcoal stick|Угольная палочка
Pastel|Pastel|Пастель
Kömür Kalem|Charcoal pencil|Угольный карандаш
Bulut|Cloud|Облако
Kar|Snow|Снег
Sprey Boya|Spray paint|Баллончик
Graffiti|Graffiti|Граффити
Yumuşak Rötuş|Soft retouch|Мягкая ретушь
Gren Rötuş|Grain retouch|Зернистая ретушь
Eski Baskı|Old print|Старая печать
Mürekkep Lekesi|Ink blot|Чернильное пятно
Işıltı|Glimmer|Мерцание
Kıvılcım|Spark|Искра
Çelik|Steel|Сталь
Beton|Concrete|Бетон
Ot|Grass|Трава
Dal|Twig|Ветка
Islak Fırça|Wet brush|Мокрая кисть
Su Lekesi|Water stain|Водяное пятно
Lavis|Wash|Лессировка
Damla|Drop|Капля
Kurutucu|Dryer|Фен
Sert Silgi|Hard eraser|Жёсткий ластик
Yumuşak Silgi|Soft eraser|Мягкий ластик
Gren Silgi|Grain eraser|Зернистый ластик
Disk|Disc|Диск
Klasik|Classic|Классика
Uyum|Harmony|Гармония
Değer|Value|Значение
Paletler|Palettes|Палитры
Tamamlayıcı|Complementary|Комплементарная
Bölünmüş|Split|Раздельная
Komşu|Analogous|Аналоговая
Üçlü|Triad|Триада
Dörtlü|Tetrad|Тетрада
Renkler|Colors|Цвета
Geçmiş|History|История
Renk|Color|Цвет
Palet|Palette|Палитра
Tümü|All|Все
Sürükle: alanı boya|Drag: fill an area|Перетащите: залить область
Ton|Hue|Тон
Doygunluk|Saturation|Насыщенность
Parlaklık|Brightness|Яркость
Dokun: renk seç · Boş kareye dokun: rengi ekle · Uzun bas: sil|Tap: pick a color · Tap an empty cell: add the color · Long press: delete|Касание: выбрать цвет · Пустая ячейка: добавить цвет · Долгое нажатие: удалить
+ Yeni|+ New|+ Новая
Paleti sil|Delete palette|Удалить палитру
Palet {0}|Palette {0}|Палитра {0}
Varsayılan|Default|Стандартная
Toprak|Earth|Земля
Geri düğmesi|Back button|Кнопка «Назад»
Araç çubuğu|Toolbar|Панель инструментов
Fırça / silgi / katman|Brush / eraser / layer|Кисть / ластик / слой
Menü düğmesi|Menu button|Кнопка меню
Boyut ve opaklık|Size and opacity|Размер и непрозрачность
Geri al / yinele|Undo / redo|Отмена / повтор
Yakınlaştırma / karışım|Zoom / blend|Масштаб / наложение
Arayüzü gizle|Hide interface|Скрыть интерфейс
Renk · Fırça · Katman paneli|Color · Brush · Layer panel|Панель цвета · кистей · слоёв
Bir kutunun noktalı tutamağına dokun|Tap a box's dotted handle|Коснитесь пунктирной ручки блока
Yatay yap|Make horizontal|Сделать горизонтальным
Dikey yap|Make vertical|Сделать вертикальным
Bunu sıfırla|Reset this one|Сбросить этот
Tümünü sıfırla|Reset all|Сбросить все
Bitti|Done|Готово
Boyut|Size|Размер
Sabitleyici|Stabilizer|Стабилизатор
Fırçalar|Brushes|Кисти
Islak boya fırçaları suluboya katmanında çalışır; yoksa ilk darbede otomatik açılır.|Wet-paint brushes work on a watercolor layer; if there is none, one is created on the first stroke.|Мокрые кисти работают на акварельном слое; если его нет, он создаётся при первом штрихе.
Islaklık|Wetness|Влажность
Pigment|Pigment|Пигмент
Yayılma (kanama)|Spread (bleed)|Растекание
Kuruma hızı|Drying speed|Скорость высыхания
Granülasyon|Granulation|Грануляция
Kenar koyulaşması|Edge darkening|Затемнение краёв
Eğime göre akış|Flow by tilt|Течение по наклону
Tableti yatırınca boya akar|Paint flows when you tilt the tablet|Краска течёт при наклоне планшета
Eğim şiddeti|Tilt strength|Сила наклона
Katman ekle|Add layer|Добавить слой
Kurut|Dry|Высушить
Islat|Wet|Смочить
Çizim geçmişi|Drawing history|История рисунка
Adım {0} / {1}|Step {0} / {1}|Шаг {0} / {1}
Henüz çizim adımı yok.|No drawing steps yet.|Шагов рисования пока нет.
Başlangıç|Start|Начало
Oynat|Play|Воспроизвести
Durdur|Stop|Остановить
Bir adıma dokun: çizim o ana döner. Yeni bir şey çizersen sonraki adımlar silinir.|Tap a step to return to that moment. Drawing something new discards the later steps.|Нажмите шаг, чтобы вернуться к нему. Новый штрих удалит последующие шаги.
İşlem|Action|Действие
Fırça darbesi|Brush stroke|Мазок кистью
Dolgu|Fill|Заливка
Yeniden renklendir|Recolor|Перекрасить
Katmanı çoğalt|Duplicate layer|Дублировать слой
Katmanı sil|Delete layer|Удалить слой
Katmanı taşı|Move layer|Переместить слой
Katmanları sil|Delete layers|Удалить слои
Katmanları birleştir|Merge layers|Объединить слои
Katmanı temizle|Clear layer|Очистить слой
Hepsini temizle|Clear all|Очистить всё
Katmanı doldur|Fill layer|Залить слой
Suluboya katmanı|Watercolor layer|Акварельный слой
Suluboya darbesi|Watercolor stroke|Акварельный мазок
Görsel ekle|Add image|Добавить изображение
Seçim işlemi|Selection edit|Правка выделения
Kare ekle|Add frame|Добавить кадр
Seçili içerik|Selected content|Выделенное содержимое
Dönüştür|Transform|Трансформация
"""

    /**
     * Runs once, when the object is first accessed, after the property initializers above it.
     * Kotlin runs initializers in source order, so this block must stay below the declarations of
     * exact and tpls; otherwise those fields would not yet exist when the rows are added.
     */
    init {
        for (line in RAW.lineSequence()) {
            // Skips the empty line right after the opening triple quote, the whitespace-only line
            // before the closing one, and any blank spacer rows.
            if (line.isBlank()) continue
            val p = line.split('|')
            // A row must split into exactly three fields. A row with a missing column, or with an
            // extra '|' inside a translation, is dropped without notice, so translated text can
            // never contain a '|'.
            if (p.size != 3) continue
            // Keys are trimmed here in the same way tr() trims its input, so stray spaces around
            // the separators don't prevent a match.
            val tr = p[0].trim()
            // A row becomes a template exactly when its Turkish text contains {0}. Every other
            // row, including one with other braces, is stored as a literal key.
            if (tr.contains("{0}")) {
                // Yer tutucular arasındaki metin kaçışlanır, her yer tutucu bir yakalama grubu olur
                val re = tr.split(Regex("\\{\\d\\}"))
                    .joinToString("(.+?)") { Regex.escape(it) }
                // Example: "Yumuşatma %{0}" splits into "Yumuşatma %" and an empty tail, so the
                // pattern is the quoted prefix followed by (.+?). Under matchEntire the lazy group
                // must still take the rest of the text, so "Yumuşatma %40" captures "40" and
                // yields "Smoothing 40%". The split pattern only recognises single-digit markers,
                // {0} through {9}.
                tpls.add(Tpl(Regex(re), p[1].trim(), p[2].trim()))
            } else {
                // A later row with the same Turkish key replaces an earlier one, so the last
                // occurrence in RAW decides the translation. For example, the second "Yatay çevir"
                // row makes the English text "Flip horizontal".
                exact[tr] = arrayOf(p[1].trim(), p[2].trim())
            }
        }
    }
}
