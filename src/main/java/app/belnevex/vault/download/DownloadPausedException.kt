package app.belnevex.vault.download

import java.util.concurrent.CancellationException

/**
 * Being a CancellationException, it goes through cancellation handling, not failure counting.
 */
open class DownloadPausedException(
    message: String = "Фоновая загрузка приостановлена системой",
) : CancellationException(message)

/** A pause the user asked for: the download stays paused until resumed by hand. */
class UserDownloadPausedException : DownloadPausedException("Загрузка приостановлена")
