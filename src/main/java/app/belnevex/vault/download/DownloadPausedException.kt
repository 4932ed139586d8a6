package app.belnevex.vault.download

import java.util.concurrent.CancellationException

/**
 * Being a CancellationException, it goes through cancellation handling, not failure counting.
 */
open class DownloadPausedException(
    message: String = "Фоновая загрузка приостановлена системой",
) : CancellationException(message)
