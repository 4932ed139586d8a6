/*
 * Draws an overlay "Меню" pill button and a three-choice control dialog, with no state of their
 * own. The caller shows the dialog, usually after the button's onClick fires, and must hide it
 * again in whichever callback runs. Each dialog choice forwards straight to one caller lambda.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The outer Box sets a touch area of at least 48×80dp, larger than the visible pill, and the whole
 * area is clickable.
 */
@Composable
internal fun MomentMenuButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The semantics description gives screen readers a spoken label for the button, separate from
    // the short visible text.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 80.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Меню просмотра" },
    ) {
        // The background and border come before padding in the modifier chain, so both cover the
        // padded area and form a rounded pill around the label.
        Text(
            text = "Меню",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .background(Color(0x88000000), RoundedCornerShape(20.dp))
                .border(1.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}

/**
 * The dialog shows only while the caller composes it, and every choice leaves closing it to the
 * caller.
 */
@Composable
internal fun MomentControlMenu(
    onContinue: () -> Unit,
    onLeavePaused: () -> Unit,
    onExit: () -> Unit,
) {
    // A back press or outside tap runs onLeavePaused, the same as the second button. The empty
    // confirmButton fills the slot that AlertDialog requires, and the vertical scroll keeps all
    // three choices reachable on short screens.
    AlertDialog(
        onDismissRequest = onLeavePaused,
        title = { Text("Управление") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // Each option spans the full width with at least 48dp height, so it is easy to
                // tap.
                TextButton(
                    onClick = onContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("Продолжить") }
                TextButton(
                    onClick = onLeavePaused,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("Выйти на паузе") }
                // This choice alone calls onExit, which is kept apart from the paused exit.
                TextButton(
                    onClick = onExit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("Выйти и крутить дальше") }
            }
        },
        confirmButton = {},
    )
}
