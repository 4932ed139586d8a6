/*
 * Supplies one Russian introductory paragraph: the library opens in a browser over home Wi-Fi,
 * while the videos stay on the phone and stream from it.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable

private val remoteIntroHint: @Composable () -> Unit =
    {
        Hint(
            "Библиотека Povi открывается на компьютере в обычном браузере " +
                "(Chrome, Edge) по домашнему Wi-Fi. Видео остаются на телефоне и " +
                "идут с него по сети, на компьютер ничего не копируется. С компьютера " +
                "можно смотреть, искать, отмечать избранное и добавлять новые видео в Povi."
        )
    }
