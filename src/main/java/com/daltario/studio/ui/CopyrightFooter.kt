package com.daltario.studio.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Telif hakkı metnini ortalanmış küçük yazıyla gösteren alt şerit. */
@Composable
fun CopyrightFooter(modifier: Modifier = Modifier) {
    // The 8dp padding is added after the caller's modifier, so the caller's size and placement
    // apply outside that padding.
    Text(
        text = Legal.COPYRIGHT,
        modifier = modifier.padding(8.dp),
        color = Color(0x99B9B2D0),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}
