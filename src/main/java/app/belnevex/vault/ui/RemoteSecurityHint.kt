/*
 * Supplies one Russian security note: sharing survives screen lock, access needs the code, several
 * controls shut the server, and home-network traffic is unencrypted.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.Composable

private val remoteSecurityHint: @Composable () -> Unit =
    {
        Hint("Передача остаётся включённой при блокировке телефона. Доступ получают только устройства, вошедшие по коду. Кнопка «Закрыть доступ», «Остановить передачу» в уведомлении или быстрый выход закрывают сервер и все подключения. Внутри домашней сети соединение не шифруется: используй только доверенную сеть.")
    }
