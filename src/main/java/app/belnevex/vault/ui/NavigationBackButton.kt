/*
 * Draws a 48 dp back button that calls onBack on click and announces the button role and the
 * "Назад" description to accessibility services, with the BACK icon in the given tint, which
 * defaults to the theme's primary color.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Кнопка «Назад». */
@Composable
fun NavigationBackButton(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    // Clip comes before clickable, so the click indication is bounded by the 12 dp rounded
    // corners.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onBack)
            .semantics { contentDescription = "Назад" },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Start alignment keeps the 26 dp icon at the left edge of the touch target instead of
        // centering it.
        PlayerIcon(Ico.BACK, tint, 26.dp)
    }
}
