/*
 * Supplies Russian fallback help for formats the browser often cannot play, ending in three
 * numbered steps for opening a copied stream link in an external player.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable

private val remoteVlcHint: @Composable () -> Unit =
    {
        Hint("Браузер сам играет MP4 и WebM. MKV, AVI, MOV часто не открывает. Тогда:")
        Hint("1. Установи на компьютер VLC (бесплатный плеер, videolan.org).")
        Hint("2. В плеере Povi на компьютере нажми «Ссылка для VLC»: ссылка скопируется.")
        Hint("3. В VLC: Медиа → Открыть URL (Ctrl+N), вставь ссылку, «Воспроизвести».")
    }
