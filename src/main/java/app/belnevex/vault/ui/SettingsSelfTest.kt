package app.belnevex.vault.ui

import androidx.compose.runtime.MutableState
import app.belnevex.vault.App
import app.belnevex.vault.store.SelfTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSelfTest(app: App, report: MutableState<String?>, busy: MutableState<Boolean>) {
    // Both checks run on Dispatchers.Default; the report and busy flag are written only after both
    // finish.
    val txt = withContext(Dispatchers.Default) { SelfTest.run(app.vault) + "\n" + dbCheck(app) }
    report.value = txt
    busy.value = false
}
