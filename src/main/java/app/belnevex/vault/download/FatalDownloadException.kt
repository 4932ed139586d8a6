package app.belnevex.vault.download

import java.io.IOException

/**
 * Неисправимая ошибка загрузки.
 */
class FatalDownloadException(msg: String) : IOException(msg)
