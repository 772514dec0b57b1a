/*
 * Compose pieces for the demo period: DemoBadge shows the time left as a small rounded pill, and
 * DemoExpiredScreen is a full-screen centred message for when the time is up. Neither holds state;
 * the caller passes the remaining value and decides which one to show.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltario.studio.DemoGuard

// MARK: - Demo UI parçaları (Compose)

/** Kalan demo süresini gösteren hap rozet. */
@Composable
fun DemoBadge(remaining: Long, modifier: Modifier = Modifier) {
    // The label joins a fixed prefix, the value from DemoGuard.format and a fixed suffix. Modifier
    // order matters: clip comes before background so the fill gets rounded corners, and padding
    // comes last so it sits inside the coloured pill.
    Text(
        text = "DEMO \u00B7 " + DemoGuard.format(remaining) + " kald\u0131",
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xCC1C1C1E))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFFFFC857)
    )
}

/** Süre bitince gösterilen blokaj ekranı. */
@Composable
fun DemoExpiredScreen() {
    // fillMaxSize with Center arrangement and CenterHorizontally alignment keeps the three texts
    // stacked in the middle of the screen, with the 32dp padding as an outer margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0A12))
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Demo s\u00FCresi doldu", color = Color.White,
             fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Inky Draw Studio 48 saatlik deneme s\u00FCr\u00FCm\u00FCn\u00FCz sona erdi.\n" +
                    "\u00C7al\u0131\u015Fmalar\u0131n\u0131z cihaz\u0131n\u0131zda duruyor; tam s\u00FCr\u00FCmle kald\u0131\u011F\u0131n\u0131z yerden devam edebilirsiniz.",
            color = Color(0xFFB9B2D0), fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 14.dp)
        )
        // The notice uses the smallest font and a larger top gap to set it apart from the message
        // above.
        Text(
            text = "© 2026 Inky Draw Studio. Tüm hakları saklıdır.\n" +
                   "Inky Draw Studio ve logosu ticari markadır. İzinsiz kopyalanamaz, çoğaltılamaz, dağıtılamaz ve tersine mühendislik yapılamaz.",
            color = Color(0x99B9B2D0), fontSize = 11.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 28.dp)
        )
    }
}
