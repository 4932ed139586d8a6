/*
 * A Compose screen lets the user serve the phone's gallery and/or the Povi vault to a browser on
 * the same network, shows the address and login code, and can dim the phone while serving. The two
 * toggles live in Compose state, start from app.settings, and are written back and passed to
 * sharing.configure by a LaunchedEffect whenever they or the server change. Flows from sharing and
 * its current server are collected so the screen recomposes as they emit. A DisposableEffect
 * starts sharing on entry and restores screen and brightness on exit, while both back paths end in
 * closeAccess, which stops sharing before navigating away.
 */
package app.belnevex.vault.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.belnevex.vault.App
import app.belnevex.vault.gallery.GallerySource
import app.belnevex.vault.remote.RemoteSharing

/**
 * Показ на ТВ или компьютере: настройки того, что показывать, инструкция
 * и затемнение экрана телефона.
 */
@Composable
fun RemoteScreen(activity: FragmentActivity, app: App, onBack: () -> Unit) {
    // When the server flow emits a new instance, the events, closed and codeFlow collectors below
    // read from that new instance, because each recomposition asks the current server for its
    // flows.
    val sharing = app.sharing
    val gallerySource = sharing.gallery
    val server by sharing.server.collectAsState()

    // remember reads the persisted settings only when this composition first runs; after that, the
    // LaunchedEffect at 84 writes user changes back to them.
    var shareVault   by remember { mutableStateOf(app.settings.shareVault) }
    var shareGallery by remember { mutableStateOf(app.settings.shareGallery) }
    // Starts empty and is filled only by refreshGalleryInfo, after a permission result, after a
    // picker result, or while gallery sharing is on.
    var galleryInfo  by remember { mutableStateOf("") }
    val active by sharing.active.collectAsState()
    // The callback ignores which permissions were granted and re-reads access from gallerySource
    // instead, so the text follows the source's own view of access.
    val galleryPermissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshGalleryInfo(gallerySource, { galleryInfo = it }) }
    // The picker allows at most 200 items; a cancelled pick returns an empty list, which keeps the
    // previous selection, but the info text is refreshed either way.
    val pickMediaRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(200),
    ) { uris ->
        if (uris.isNotEmpty()) gallerySource.setPicked(uris)
        refreshGalleryInfo(gallerySource, { galleryInfo = it })
    }
    // Below API 33 no runtime permission is needed for notifications, so canNotify starts true
    // there; on 33+ it reflects the current grant.
    var canNotify by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // A denial sets canNotify to false, so the "allow notifications" button at 178 stays visible
    // for another try.
    val notificationPermissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { canNotify = it }

    // server is a key so that a newly emitted server gets the current choice reapplied; settings
    // are saved before configure so the stored choice matches what is served.
    LaunchedEffect(shareVault, shareGallery, server) {
        app.settings.shareVault = shareVault
        app.settings.shareGallery = shareGallery
        sharing.configure(shareVault, shareGallery)
        // The info text is refreshed only while gallery sharing is on, since it is displayed only
        // then.
        if (shareGallery) refreshGalleryInfo(gallerySource, { galleryInfo = it })
    }
    val url   by sharing.url.collectAsState()
    val error by sharing.error.collectAsState()
    // While true, the whole layout is replaced by the black box at 118.
    var dimmed by remember { mutableStateOf(false) }
    // События сервера для показа на телефоне
    val events by server.events.collectAsState()
    // Причина, по которой сервер закрылся
    val closedReason by server.closed.collectAsState()
    val serverCode by server.codeFlow.collectAsState()

    // The view is captured here so that onDispose clears keepScreenOn on the same view this screen
    // was shown in.
    val view = LocalView.current

    // The Unit key runs this once on entry and disposes it once when the screen leaves
    // composition. Restoring brightness there means leaving while dimmed does not keep the window
    // dark.
    DisposableEffect(Unit) {
        sharing.startSafely()
        onDispose {
            view.keepScreenOn = false
            // вернуть системную яркость
            val lp = activity.window.attributes
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; the attributes object
            // must be assigned back to the window for the change to take effect.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            activity.window.attributes = lp
        }
    }

    BackHandler {
        // По «Назад» — сначала вернуть яркость; второй «Назад» закрывает показ целиком.
        if (dimmed) setDim(activity, false) { dimmed = it }
        else closeAccess(sharing, onBack)
    }

    if (dimmed) {
        // Почти чёрный экран. Тап возвращает яркость, не закрывая показ.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { setDim(activity, false) { dimmed = it } },
            contentAlignment = Alignment.Center,
        ) {
            Text("Povi открыт на компьютере\nкоснись, чтобы вернуть экран",
                 color = Color(0xFF555555), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // Returning early skips the settings layout only; nothing here stops sharing, so serving
        // continues while the phone is dark.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Receives the same sharing and onBack that closeAccess uses, for the on-screen back
            // arrow.
            NavigationBackButton(CloseAccessAction(sharing, onBack))
            Text(
                "Показать на ТВ / компьютере",
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // Copying the delegated state into a local val allows the null checks below to smart-cast
        // it.
        val shareUrl = url
        // A server close reason takes precedence over the general sharing error. If either is
        // non-null, the "starting" hint is hidden and the failure section at 273 is shown.
        val stopReason = closedReason ?: error
        val formattedUrl = shareUrl?.removePrefix("http://")


        // ─── Что это ───────────────────────────────────────────────
        Section("Что это", {
            Text(
                "Povi открывается на большом экране через обычную страницу браузера. " +
                "Компьютер, Smart TV или планшет должны быть в той же домашней Wi-Fi сети.",
                lineHeight = 17.sp,
            )
        })

        // Если почему-то сервер ещё не запущен, предлагаем включить прямо здесь
        if (!active) {
            // The same startSafely call made on entry is offered again here whenever the active
            // flow reports false.
            Button(onClick = { sharing.startSafely() }) {
                Text("Включить показ")
            }
        }

        // ─── Передача в фоне ───────────────────────────────────────
        Section("Передача в фоне", {
            Hint(
                "Можно погасить экран, свернуть Povi или заблокировать телефон. " +
                "Интерфейс останется защищён PIN-кодом, а включённая передача продолжит работать. " +
                "Останови её кнопкой «Закрыть доступ» или из уведомления.")
            if (!canNotify && Build.VERSION.SDK_INT >= 33) {
                OutlinedButton(onClick = {
                    notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text("Разрешить уведомления") }
            }
        })

        // ─── Что показывать ──────────────────────────────────────
        Section("Что показывать", {
            // Switching gallery on without access sets the toggle and requests permissions. A
            // denial leaves the toggle on, and the hint then asks the user to pick media manually.
            SwitchRow("Просмотр: фото и видео телефона",
                "Обычная галерея телефона — например, показать семье фото с отпуска на телевизоре. " +
                "Файлы не копируются и не шифруются.", shareGallery) {
                shareGallery = it
                if (it && !gallerySource.hasAccess()) {
                    galleryPermissionRequest.launch(galleryPermissions())
                }
            }
            if (shareGallery) {
                Hint(galleryInfo)
                OutlinedButton(
                    onClick = {
                        pickMediaRequest.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Выбрать вручную") }
            }
            SwitchRow("Хранилище Povi",
                "Твоя зашифрованная библиотека: видео, Умный подбор, Включить лучшее.", shareVault) {
                shareVault = it
            }
            // Both toggles off is still a valid state that configure receives; only this warning
            // marks it.
            if (!shareVault && !shareGallery) {
                Text("Ничего не выбрано: на телевизоре и компьютере будет пусто.",
                     color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        })

        // ─── Инструкция ───────────────────────────────────────────
        Section("Инструкция", {
            // If there is no url and no stop reason, the "starting" hint is shown. If there is no
            // url but there is a stop reason, this section shows only the buttons, and the reason
            // appears at 273.
            if (formattedUrl != null) {
                Text("Открой в браузере на компьютере или телевизоре:")
                Text(
                    formattedUrl,
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The login code line is hidden both when the code is null and when it is empty.
                if (!serverCode.isNullOrEmpty()) {
                    Text("Код для входа: $serverCode", fontSize = 16.sp)
                }
            } else if (stopReason == null) {
                Hint("Запускаю показ…")
            }
            // setDim both lowers the window brightness and flips dimmed through its callback,
            // which swaps in the black layout on the next recomposition.
            OutlinedButton(
                onClick = { setDim(activity, true) { dimmed = it } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Погасить экран") }
            Button(
                onClick = { closeAccess(sharing, onBack) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Закрыть доступ") }
        })

        Section("На телевизоре или планшете", {
            Text(
                "Активируйте кнопку «ок», чтобы не возиться с мышкой",
                fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold,
            )
        })

        // The section is built only when the server has reported at least one event; each event
        // string becomes its own line.
        if (events.isNotEmpty()) Section("Что происходит") {
            events.forEach { Text(it, fontSize = 13.sp) }
        }

        Section("Что можно на компьютере", {
            Bullet("Смотреть и ставить паузу")
            Bullet("Перематывать кнопками на клавиатуре: влево и вправо, пробел — пауза")
            Bullet("Уровень звука, громкость, дорожку с другим языком и субтитры")
            Bullet("Полноэкранный режим двойным нажатием")
            Bullet("Руками ничего не трогать — телефон управляет сам")
        })

        Section("Если страница не открывается", {
            Bullet("Что угодно сломано или завис экран телефона — сверху жми кнопку «‹»: закроет показ и выбьет в Povi разом")
            Bullet("Телефон и телевизор/компьютер должны быть в одной домашней сети")
            Bullet("Не работает гостевой Wi-Fi. Не «Точка доступа» телефона")
            Bullet("Мобильный интернет не подойдёт на телевизоре")
            Bullet("Вторая карта (мобильный интернет в SIM-2) — на время показа выключи в настройках: страница открывается по адресу Wi-Fi, а телевизор из-за мобильного провайдера его не видит")
        })

        Section("Безопасность", {
            Bullet("Страница доступна только в твоей домашней сети")
            Bullet("Доступ закрывается кнопкой «Закрыть доступ» или из уведомления")
        })

        if (stopReason != null) {
            Section("Не получилось", {
                Text(stopReason)
                Hint("Проверь, что телефон подключён к Wi-Fi (не к мобильному интернету), и открой этот экран заново.")
            })
        }

        Section("Если видео не играет в браузере", {
            Bullet("Если просто webm не идёт: проверь, не стоит ли «не сохранять историю/куки» — без видео не играет")
        })
    }
}

/**
 * Stopping comes before onBack, so sharing is already stopped when navigation removes this screen.
 * The screen's onDispose restores display settings only and does not stop sharing.
 */
internal fun closeAccess(sharing: RemoteSharing, onBack: () -> Unit) {
    sharing.stop()
    onBack()
}

/**
 * Access is checked first, so a manual pick count appears only as an addition. For example, with
 * access and three picked items the text is "Доступ к галерее есть, и ещё выбрано вручную: 3";
 * without access and with nothing picked, it asks the user to pick.
 */
private fun refreshGalleryInfo(source: GallerySource, update: (String) -> Unit) {
    update(when {
        source.hasAccess() ->
            "Доступ к галерее есть" +
                if (source.getPicked().isEmpty()) "" else ", и ещё выбрано вручную: ${source.getPicked().size}"
        source.getPicked().isNotEmpty() -> "Выбрано вручную: ${source.getPicked().size}"
        else -> "Доступа к галерее нет: выбери фото и видео вручную"
    })
}

/**
 * On API 33+ images and video need separate permissions; below that a single storage permission
 * covers both. The array feeds the RequestMultiplePermissions launcher.
 */
private fun galleryPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) {
        arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
        )
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * Гасит или возвращает яркость окна: при затемнении почти ноль,
 * иначе — системная яркость.
 */
private fun setDim(activity: FragmentActivity, dim: Boolean, update: (Boolean) -> Unit) {
    // The Compose state is updated before the window, so the callers' dimmed flag and the
    // BackHandler check switch together.
    update(dim)
    val window = activity.window
    val lp = window.attributes
    // screenBrightness is a fraction from 0 to 1, so 0.01f is just above the darkest setting
    // rather than fully off.
    lp.screenBrightness = if (dim) 0.01f
                          else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    // As in onDispose, the modified attributes apply only once they are assigned back to the
    // window.
    window.attributes = lp
}
