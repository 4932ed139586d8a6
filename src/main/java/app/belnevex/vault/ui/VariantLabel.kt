/*
 * Row content that shows an HLS variant's label as plain text; the RowScope parameter is accepted
 * but never used.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.belnevex.vault.download.HlsParser

internal class VariantLabel(
    private val variant: HlsParser.Variant,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(variant.label)
    }
}
