/*
 * Shows one text label made of a fixed prefix followed by nextCount.
 */
package app.belnevex.vault.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NextCountLabel(nextCount: Int) {
    Text("Ещё $nextCount")
}
