/*
 * Renders a collapsible section: a header row with a label and a toggle button, then
 * caller-supplied content shown only while expanded. The caller owns the collapsed flag and
 * changes it in onToggle, since this composable keeps no state of its own. Setting tvControls
 * switches to larger text, wider spacing, a taller button and TvButton instead of an
 * OutlinedButton, while both buttons get the same accessibility semantics.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ContinueWatchingSection(
    collapsed: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    tvControls: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The caller's modifier goes to the header FlowRow, not to this Column. The gap between header
    // and content is 12.dp in TV mode and zero otherwise.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (tvControls) 12.dp else 0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // FlowRow lets the button wrap below the label when the width is too narrow, with 4.dp
        // between wrapped lines.
        FlowRow(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Продолжить просмотр",
                color = MaterialTheme.colorScheme.primary,
                fontSize = if (tvControls) 14.sp else 13.sp,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
            // The label names what a click will do, so collapsed=true shows the expand text.
            val action = if (collapsed) "Развернуть" else "Скрыть"
            // Built once and shared by both button branches, so screen readers get a button role,
            // a description naming the section and the current collapsed or expanded state.
            val toggleSemantics = Modifier
                .align(Alignment.CenterVertically)
                .semantics {
                    role = Role.Button
                    contentDescription = "$action раздел «Продолжить просмотр»"
                    stateDescription = if (collapsed) "Свёрнуто" else "Развёрнуто"
                }
            if (tvControls) {
                // The TV button keeps a 48.dp minimum height, against 32.dp for the outlined
                // button below.
                TvButton(action, onClick = onToggle, modifier = toggleSemantics.heightIn(min = 48.dp), fontSize = 14)
            } else {
                OutlinedButton(
                    onClick = onToggle,
                    modifier = toggleSemantics.heightIn(min = 32.dp),
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 3.dp),
                ) {
                    Text(action, fontSize = 13.sp)
                }
            }
        }
        // While collapsed, content leaves composition entirely, so any state it remembers
        // internally is lost until it is expanded again.
        if (!collapsed) content()
    }
}
