// TEMPORARY, for the lead's integration only: placeholders so that Root and MainActivity compile until the
// screen developers land LibraryScreen, StatsScreen, BrowserScreen and the settings sections (issues 12, 13).
// Each developer deletes here the declarations that their real screen replaces; the file goes with the last.
package app.belnevex.vault.ui
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.library.LibraryController
@Composable internal fun LibraryScreen(activity: FragmentActivity, app: App, ctrl: LibraryController?, open: (Screen) -> Unit) { Text(if (ctrl == null) "Пустая библиотека" else "Библиотека") }
@Composable internal fun StatsScreen(app: App, ctrl: LibraryController, open: (Screen) -> Unit, onBack: () -> Unit) { Text("Статистика") }
