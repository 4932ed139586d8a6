/*
 * Renders a moment as a single text line: its position formatted by fmt, two spaces, then its
 * label.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.belnevex.vault.db.MomentEntity

@Composable internal fun RowScope.MomentLabel(m: MomentEntity) =
    Text("${fmt(m.positionMs)}  ${m.label}", maxLines = 1)
