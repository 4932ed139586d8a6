/*
 * Supplies Russian help text, as a private composable lambda, listing what the remote browser
 * session can and cannot do.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable

/**
 * The four Hint calls run in declaration order, so the bullets appear as playback, search,
 * uploads, then phone-only edits.
 */
private val remoteCapabilitiesHint: @Composable () -> Unit =
    {
        Hint("• Смотреть видео с перемоткой; Esc закрывает плеер, Ctrl+→ и Ctrl+← следующее и предыдущее.")
        Hint("• Искать по названию, переключать папки и избранное, ставить звёздочки.")
        Hint("• Добавлять: перетащи файлы в окно браузера или нажми «+ Добавить видео». Справа внизу видно, сколько передано. Видео сразу шифруется на телефоне и появляется в библиотеке. Если в браузере открыта папка, видео попадёт в неё. Такое же видео второй раз не добавится. Не закрывай вкладку, пока идёт добавление.")
        Hint("• Переименовывать, удалять и раскладывать по папкам пока можно только на телефоне.")
    }
