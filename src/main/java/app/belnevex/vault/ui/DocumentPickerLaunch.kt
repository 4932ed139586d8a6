package app.belnevex.vault.ui

import android.content.ActivityNotFoundException

// Запускает системный выбор файлов; возвращает текст ошибки или null при успехе.
internal fun launchDocumentPicker(setExternalUi: (Boolean) -> Unit, launch: () -> Unit): String? {
    // Флаг ставится до launch() и сбрасывается, если запуск не удался.
    setExternalUi(true)
    // Returns null on success. Only these two exceptions become messages; any other exception
    // reaches the caller with the flag still set.
    return try {
        launch()
        null
    } catch (_: ActivityNotFoundException) {
        setExternalUi(false)
        "На устройстве нет системного выбора файлов. Установи или включи приложение «Файлы» и попробуй снова."
    } catch (_: SecurityException) {
        setExternalUi(false)
        "Система не разрешила открыть выбор файлов. Проверь доступ к файлам и попробуй снова."
    }
}
