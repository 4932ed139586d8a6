package app.belnevex.vault.remote

import app.belnevex.vault.App
import app.belnevex.vault.gallery.GallerySource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Показ на ТВ / компьютере: владеет сервером телефона, включает и закрывает доступ.
 * Пока показ идёт, держит фоновую копию ключа (передача работает и при заблокированном
 * телефоне), поддерживает NSD-анонс и обновляет истёкший код входа.
 */
class RemoteSharing(private val app: App) {
    val gallery = GallerySource(app)

    private val _server = MutableStateFlow(RemoteServer(app))
    /** Текущий сервер; остановленный сервер не запускается снова, поэтому каждый запуск берёт новый. */
    val server: StateFlow<RemoteServer> = _server.asStateFlow()

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()
    private val _url = MutableStateFlow<String?>(null)
    val url: StateFlow<String?> = _url.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var shareVault = app.settings.shareVault
    private var shareGallery = app.settings.shareGallery
    /** Сервер ещё не запускался и не останавливался. */
    private var fresh = true
    private var retained = false

    /** Что открыть: хранилище и/или галерею; действует на текущий и на следующие серверы. */
    @Synchronized
    fun configure(vault: Boolean, gallery: Boolean) {
        shareVault = vault
        shareGallery = gallery
        applyTo(_server.value)
    }

    private fun applyTo(s: RemoteServer) {
        s.shareVault = shareVault
        s.shareGallery = shareGallery
        s.gallery = gallery
    }

    /** Включает показ в фоне; ошибка запуска попадает в [error], исключений нет. */
    fun startSafely() {
        if (!_active.compareAndSet(false, true)) return
        _error.value = null
        scope.launch {
            val s = synchronized(this@RemoteSharing) {
                if (!_active.value) return@launch
                val s = if (fresh) _server.value else RemoteServer(app).also { _server.value = it }
                fresh = false
                applyTo(s)
                try {
                    app.session.retainBackground()
                    retained = true
                    _url.value = s.start()
                } catch (e: Exception) {
                    s.stop()
                    release()
                    _active.value = false
                    _error.value = e.message ?: e.toString()
                    return@launch
                }
                s
            }
            keepGoing(s)
        }
    }

    /** Анонс и код живут, пока идёт показ; закрывшийся сам сервер (неверные коды) выключает показ. */
    private suspend fun keepGoing(s: RemoteServer) {
        while (true) {
            delay(KEEP_MS)
            synchronized(this) {
                if (!_active.value || _server.value !== s) return
                if (s.boundHost == null) {
                    _active.value = false
                    _url.value = null
                    release()
                    return
                }
                s.ensureAnnouncement()
                s.currentCode()
            }
        }
    }

    /** Закрывает доступ: сервер, анонс и фоновый ключ. */
    @Synchronized
    fun stop() {
        _active.value = false
        _url.value = null
        fresh = false
        _server.value.stop()
        release()
    }

    private fun release() {
        if (retained) {
            retained = false
            app.session.releaseBackground()
        }
    }

    private companion object {
        const val KEEP_MS = 3_000L
    }
}
