/*
 * Shows the buy button's label. It reads "opening" while a purchase is running; otherwise it shows
 * the loaded price, or a fixed amount while price is null.
 */
package app.belnevex.vault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.BuyButtonsPriceText(
    busy: MutableState<Boolean>,
    buying: MutableState<Boolean>,
    price: MutableState<String?>,
) {
    val label = if (busy.value && buying.value) {
        "Открываю…"
    } else {
        "Купить Premium — " + (price.value ?: "299 ₽")
    }
    Text(label)
}
