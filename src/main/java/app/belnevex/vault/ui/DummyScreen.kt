/*
 * This composable takes no parameters or state, so every call renders the same full-screen box
 * with one centered text.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Заглушка: тёмный фон и сообщение о недоступности в регионе.
@Composable
fun DummyScreen() {
    // The ARGB value starts with FF, so the background is fully opaque.
    Box(Modifier.fillMaxSize().background(Color(0xFF111111)), contentAlignment = Alignment.Center) {
        // The 32 dp padding keeps the text away from the screen edges.
        Text("Приложение недоступно в вашем регионе", color = Color(0xFFBDBDBD),
            fontSize = 17.sp, modifier = Modifier.padding(32.dp), textAlign = TextAlign.Center)
    }
}
