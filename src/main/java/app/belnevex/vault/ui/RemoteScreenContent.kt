/*
 * Shows numbered steps for opening the shared library from a computer on the same network, filling
 * in the address and one-time code once they exist. The address, URL and error arrive as plain
 * values fixed for this instance, while the code comes through a State, so a new code redraws
 * without rebuilding the class. invoke emits several sibling composables, so the caller's layout
 * decides how they stack. The action row appears only when a URL exists and there is no error. One
 * button dims the window through setDim; the other stops sharing and then calls onBack.
 */
package app.belnevex.vault.ui

import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

import app.belnevex.vault.remote.RemoteSharing

/** Step-by-step instructions for opening the library from a computer browser. */
internal class RemoteScreenContent(
    private val addr: String?,
    private val url: String?,
    private val err: String?,
    private val codeState: State<String>,
    private val activity: FragmentActivity,
    private val sharing: RemoteSharing,
    private val onBack: () -> Unit,
    private val dimState: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets the caller draw the whole block by calling the instance like a
     * function, for example content().
     */
    @Composable
    operator fun invoke() {
        Text(
            text = "1. Подключи устройства к одной домашней сети",
            fontWeight = FontWeight.Medium
        )
        Hint(
            "Подключи телефон и компьютер к одной и той же сети Wi-Fi (компьютер можно " +
                    "по кабелю к тому же роутеру). Гостевая сеть роутера не подойдёт, мобильный " +
                    "интернет на телефоне тоже."
        )
        Text(text = "2. Открой адрес на компьютере", fontWeight = FontWeight.Medium)
        Hint(
            "Запусти на компьютере Chrome или Edge и введи в адресную строку (вверху, " +
                    "не в поиск Яндекса или Google):"
        )
        // A null addr means no address is known yet, so a placeholder hint replaces the large
        // address and its troubleshooting hints.
        if (addr != null) {
            Text(
                addr,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Hint("Если браузер не понял, введи полностью: $url")
            Hint(
                "Если подключение не работает, проверь, что устройства находятся в одной " +
                        "сети, а сетевые настройки не блокируют локальные подключения."
            )
            Hint(
                "Вводи адрес целиком, с двоеточием и числом в конце. Браузер любит сам " +
                        "дописывать похожий адрес (например, адрес роутера 192.168.1.1): " +
                        "проверь, что в адресной строке ровно то, что здесь. Адрес можно " +
                        "сохранить в закладки, он не меняется, пока телефон в этой сети."
            )
        } else {
            Hint("Адрес появится здесь сам, когда телефон подключится к Wi-Fi.")
        }
        Text(
            text = "3. Введи код",
            fontWeight = FontWeight.Medium
        )
        Hint(
            "Браузер покажет окно «Введи код с экрана телефона». " +
                    "Введи эти 6 цифр и нажми «Войти»:"
        )
        // The code is shown only when sharing is ready, meaning a URL exists and no error was
        // reported. Reading codeState.value here makes this composition observe the state, so a
        // replaced code appears on screen automatically.
        if (url != null && err == null) {
            Text(
                codeState.value,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            // This fallback covers both a missing URL and a present error, so an error alone also
            // hides the code.
            Hint("Код появится здесь вместе с адресом.")
        }
        Hint(
            "Код одноразовый: после входа одного устройства здесь сразу появится новый " +
                    "код для следующего. Неиспользованный код сам меняется через 10 минут. " +
                    "После 5 неверных попыток доступ закрывается, тогда открой экран заново."
        )
        Text(text = "4. Смотри и добавляй", fontWeight = FontWeight.Medium)
        Hint(
            "На компьютере появится библиотека: нажми на видео, чтобы смотреть; " +
                    "перетащи файлы в окно, чтобы добавить."
        )
        Text(
            text = "5. Можно погасить экран телефона",
            fontWeight = FontWeight.Medium
        )
        Hint(
            "Передача работает в фоне, даже если погасить экран, свернуть Povi или " +
                    "заблокировать телефон. На телефоне остаётся уведомление с кнопкой " +
                    "«Остановить передачу». Закончил: «Закрыть доступ» или кнопка " +
                    "остановки в уведомлении."
        )
        // The same ready condition as the code gates the buttons, so dimming or closing access is
        // offered only while sharing is running.
        if (url != null && err == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Dimming passes true, which both records the dimmed flag in dimState and drops
                // window brightness to zero.
                OutlinedButton(
                    onClick = { setDim(activity, dimState, true) },
                    modifier = Modifier.weight(weight = 1f),
                    contentPadding = PaddingValues(
                        horizontal = 8.dp,
                        vertical = 10.dp
                    )
                ) {
                    Text(
                        "Погасить",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Sharing is stopped before onBack runs, so access is already closed by the time
                // the screen is left.
                Button(
                    onClick = {
                        sharing.stop()
                        onBack()
                    },
                    modifier = Modifier.weight(weight = 1f),
                    contentPadding = PaddingValues(
                        horizontal = 8.dp,
                        vertical = 10.dp
                    )
                ) {
                    Text(
                        "Закрыть доступ",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }

    // Dims the phone screen while sharing keeps running.
    private fun setDim(
        activity: FragmentActivity,
        dim: MutableState<Boolean>,
        value: Boolean
    ) {
        // The shared flag is updated before the window, so anything reading dimState sees the new
        // value even though brightness is applied separately.
        dim.value = value
        val window = activity.window
        // Changing the LayoutParams returned by attributes does not by itself apply the change;
        // assigning them back to window.attributes makes the window take the new brightness.
        window.attributes = window.attributes.apply {
            // A brightness of 0f overrides the system level with the darkest setting for this
            // window only. BRIGHTNESS_OVERRIDE_NONE removes the override and returns control to
            // the system brightness.
            screenBrightness = if (value) 0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }
}
