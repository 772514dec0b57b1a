/*
 * Builds a brush picker on top of a BrushStore, with a row of category chips, a folder button that
 * hands importing to the caller, and a scrollable list of brushes in the chosen category, each
 * drawn with a preview stroke. The eraser flag decides both which selection is highlighted and
 * which selection id a tap writes, so the same UI serves the brush and the eraser. Deleting a
 * brush or a whole imported category first places a message and an action in a shared confirm
 * state, and the action runs only when the dialog's confirm button is pressed. BrushPanel wraps
 * the library in a fixed-width column with a title, and categoryIcon maps known category names to
 * Material icons, falling back to the brush icon.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhotoFilter
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Texture
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore

/** Brush picker: category chips plus the brushes of the selected category. */

internal fun categoryIcon(c: String): ImageVector = when (c) {
    "Elementler" -> Icons.Filled.Cloud
    "Spreyler" -> Icons.Filled.Spa
    "Dokular" -> Icons.Filled.Texture
    "Endüstriyel" -> Icons.Filled.Build
    "Kaligrafi" -> Icons.Filled.Create
    "Islak Boya" -> Icons.Filled.WaterDrop
    "Airbrush" -> Icons.Filled.BlurOn
    "Su" -> Icons.Filled.WaterDrop
    "Neon" -> Icons.Filled.AutoAwesome
    "Eskiz" -> Icons.Filled.Edit
    "Soyut" -> Icons.Filled.Category
    "Rötuş" -> Icons.Filled.AutoFixHigh
    "Çizim" -> Icons.Filled.Gesture
    "Kömürler" -> Icons.Filled.Grain
    "Mürekkep" -> Icons.Filled.Create
    "Organik" -> Icons.Filled.Eco
    "Parıltı" -> Icons.Filled.AutoAwesome
    "Boyama" -> Icons.Filled.Brush
    "Sanatsal" -> Icons.Filled.Palette
    "Vintage" -> Icons.Filled.PhotoFilter
    else -> Icons.Filled.Brush
}

@Composable
fun BrushLibrary(
    store: BrushStore,
    eraser: Boolean,
    onImport: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 260.dp,
    onPicked: () -> Unit = {},
) {
    // The same eraser flag picks the id that a tap writes below, so the highlight and the
    // selection stay on the same store field.
    val selBrush = if (eraser) store.eraserSelected else store.selected
    val cats = store.categories()
    // Since remember has no keys, the start category is worked out only once. It is the selected
    // brush's category if the store still lists it, otherwise the first category. The store must
    // return at least one category, because first() throws on an empty list.
    val cat = remember { mutableStateOf(if (cats.contains(selBrush.category)) selBrush.category else cats.first()) }
    // Both values are read again on every recomposition, so switching chips or deleting something
    // updates the list and the delete controls.
    val inCat = store.brushesIn(cat.value)
    val canDeleteCat = store.isImportedCategory(cat.value)
    // (message, action) — onaydan geçmeyen kalıcı silmez.
    val confirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    // While confirm holds a pair, the dialog is shown. Confirm runs the stored action and then
    // clears the state. Dismiss, or tapping outside the dialog, clears it without running the
    // action.
    confirm.value?.let { (msg, act) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = { TextButton(onClick = { act(); confirm.value = null }) { Text("Sil") } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("İptal") } },
            title = { Text("Silmeyi onayla") },
            text = { Text(msg, fontSize = 13.sp) },
        )
    }

    Column(modifier = modifier.fillMaxWidth().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the chips all the width except what the import button needs, so the
            // button stays at the right edge however many categories there are.
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tapping a chip only sets cat.value. The recomposition that follows recomputes
                // inCat and canDeleteCat for the new category.
                items(cats) { c ->
                    val active = c == cat.value
                    Text(
                        c,
                        fontSize = 12.sp,
                        color = if (active) Color.White else Color(0xFFB5BDCA),
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (active) Accent else Color(0x33FFFFFF))
                            .clickable { cat.value = c }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
            ToolButton(false, size = 30.dp, onClick = onImport) { Icon(Icons.Filled.FolderOpen, null, modifier = Modifier.size(11.dp)) }
        }
        // İçe aktarılan fırça kategorisi: toplu "Sil" + sayı.
        if (canDeleteCat) {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp, start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is inCat.size from this composition, for example "12 fırça" for an
                // imported folder with twelve brushes.
                Text("${inCat.size} fırça", fontSize = 11.sp, color = Color(0xFF9A9A9A), modifier = Modifier.weight(1f))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable {
                            // The name and count go into the message when the button is tapped.
                            // The action deletes the category and then moves to the first
                            // remaining category, so the view never stays on a category that is
                            // gone. This again needs the store to have at least one category left.
                            confirm.value = "\"${cat.value}\" klasörü ve içindeki ${inCat.size} fırça silinsin mi?" to {
                                store.deleteCategory(cat.value)
                                cat.value = store.categories().first()
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Icon(Icons.Filled.Delete, null, tint = Color(0xFFFF7A7A), modifier = Modifier.size(14.dp))
                    Text("Klasörü sil", color = Color(0xFFFF7A7A), fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
        // An empty category shows an 80 dp placeholder in place of the list, so the passed-in
        // height is used only when there are brushes.
        if (inCat.isEmpty()) Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
            Text("Burada fırça yok", fontSize = 12.sp, color = Color(0xFF9A9A9A))
        } else LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(height),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keying rows by brush id keeps each row's remembered preview tied to its brush when
            // an earlier brush is deleted and the rows shift.
            items(inCat, key = { it.id }) { b ->
                BrushRow(store, b, b == selBrush, onDelete = if (canDeleteCat) ({ confirm.value = "\"${b.name}\" fırçası silinsin mi?" to { store.deleteBrush(b.id) } }) else null) {
                    // Selection is written before onPicked runs, so a caller that closes the
                    // picker in onPicked sees the new brush already selected.
                    if (eraser) store.eraserSelectId = b.id else store.selectId = b.id
                    onPicked()
                }
            }
        }
    }
}

@Composable
fun BrushPanel(store: BrushStore, eraser: Boolean, onImport: () -> Unit) {
    // The panel is fixed at 300 dp wide, and it passes a list height of 300 dp in place of the
    // library's 260 dp default.
    Column(modifier = Modifier.width(300.dp)) {
        Text(
            if (eraser) "Silgi Kitaplığı" else "Fırça Kitaplığı",
            modifier = Modifier.padding(start = 14.dp, top = 10.dp),
            fontSize = 14.sp,
        )
        BrushLibrary(store, eraser, onImport, height = 300.dp)
    }
}

@Composable
internal fun BrushRow(store: BrushStore, b: Brush, active: Boolean, onDelete: (() -> Unit)? = null, onClick: () -> Unit) {
    // Önizleme bitmap'i yalnız fırça değişince üretilir, her kompozisyonda değil.
    val stroke = remember(b.id) { store.preview(b) }
    // The row is 44 dp tall. Name and preview split the width left after padding and the optional
    // delete icon in a 42 to 58 ratio, and the preview is scaled with Fit to stay inside its
    // share.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) Accent else Color(0x18FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            b.name,
            modifier = Modifier.weight(0.42f),
            fontSize = 12.sp,
            color = Color.White,
            maxLines = 1,
        )
        Image(
            bitmap = stroke,
            contentDescription = null,
            modifier = Modifier.weight(0.58f).fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // The icon has its own clickable, separate from the row's, so tapping it asks for deletion
        // without selecting the brush. The hit area is 28 dp, and the 5 dp inner padding leaves an
        // 18 dp glyph.
        if (onDelete != null) Icon(
            Icons.Filled.Delete,
            contentDescription = "Sil",
            tint = Color(0xFFFF9A9A),
            modifier = Modifier.padding(start = 6.dp).size(28.dp).clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onDelete).padding(5.dp),
        )
    }
}
