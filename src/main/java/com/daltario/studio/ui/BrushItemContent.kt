/*
 * Draws one entry of a list of category names as a rounded chip in a lazy list item. The chip
 * compares its name with the shared cat state to choose its colors. A click writes into that same
 * state, so chips that read it change style. The store only affects which icon is shown.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.BrushStore

// Category chip; clicking it selects the category.
private class BrushItemContent(
    private val items: List<String>,
    private val cat: MutableState<String>,
    private val store: BrushStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the list lookup throws.
        val c = items[index]
        // This is plain string equality, so if two entries have the same name, both look selected.
        val selected = c == cat.value
        // A corner radius of 15dp is half the 30dp height, giving fully round ends. The unselected
        // background is white at alpha 0x22, about 13% opacity. A click writes this name into cat.
        Row(
            modifier = Modifier
                .height(30.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(if (selected) Accent else Color(0x22FFFFFF))
                .clickable { cat.value = c }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every category the store reports as imported gets the Add icon. Other categories get
            // the icon categoryIcon chooses for the name. The icon tint matches the text color.
            Icon(
                imageVector = if (store.isImportedCategory(c)) Icons.Filled.Add else categoryIcon(c),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (selected) Color.White else Color(0xFFB0B0B0)
            )
            // maxLines = 1 keeps a long name on one line, so the chip keeps its fixed 30dp height.
            Text(
                c,
                color = if (selected) Color.White else Color(0xFFB0B0B0),
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.padding(start = 5.dp)
            )
        }
    }
}
