package app.belnevex.vault.security

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Состояние сессии: DEK храним в памяти, пока хранилище разблокировано
 * (или пока его держат фоновые операции). В lock() — обнуляем.
 *
 * Спец-режим: keepUnlocked (сбрасывается при lock()).
 */
class Session(
    private val context: Context,
    private val keys: KeyStoreHelper,
    private val storageReady: () -> Boolean = { true }
) {
    // Volatile-кэш DEK: видимость между потоками. Составные операции
    // (проверить-и-взять, взять копию, уничтожить) всё равно синхронизированы.
    @Volatile private var dek: ByteArray? = null
    // Фоновая копия DEK живёт, пока есть фоновые пользователи (bgUsers).
    @Volatile private var bgDek: ByteArray? = null
    private var bgUsers = 0

    private val _unlocked = MutableStateFlow(false)
    val unlocked = _unlocked.asStateFlow()

    /** Слушатели, которых надо дёрнуть в начале lock(). */
    val lockListeners = CopyOnWriteArrayList<() -> Unit>()

    /** true, пока открыт внешний системный UI (например, пикер файлов).
     *
     *  @Volatile — флаг пишет и читает разные потоки. */
    @Volatile
    var externalUi = false

    private val _decoy = MutableStateFlow(false)
    val decoy = _decoy.asStateFlow()

    /** Счётчик фиктивных возвратов в режиме-приманке; сбрасывается при разблокировке. */
    val dummyReturns = MutableStateFlow(0)

    /**
     * keepUnlocked — спец-режим удержания сессии открытой.
     * Сбрасывается в lock().
     *
     * @Volatile — флаг пишут и читают разные потоки.
     */
    @Volatile var keepUnlocked = false

    /** Вход в режим-приманку. */
    fun unlockDecoy() {
        // Decoy mode never loads the DEK, so requireDek() fails here unless a background copy
        // exists.
        check(storageReady()) { "Не завершено восстановление библиотеки" }
        dummyReturns.value = 0
        _decoy.value = true
        _unlocked.value = true
    }

    @Synchronized
    fun unlock() {
        check(storageReady()) { "Не завершено восстановление библиотеки" }
        check(!restoring) { "Идёт восстановление копии" }
        dummyReturns.value = 0
        _decoy.value = false
        dek = keys.getOrCreateDek()
        _unlocked.value = true
    }

    fun lock() {
        // Сначала вызываем слушателей; их ошибки игнорируем.
        lockListeners.forEach { runCatching { it.invoke() } }
        synchronized(this) {
            keepUnlocked = false
            dek?.fill(0)
            dek = null
            // Фоновый DEK здесь не трогаем: его обнуляет releaseBackground().
            _decoy.value = false
            _unlocked.value = false
        }
        // Runs outside the monitor on its own thread, so lock() returns before the files are gone.
        clearTemp(context)
    }

    companion object {
        /** Стираем расшифрованный кеш на диске (cache/ и files/tmp/)
         *  в отдельном потоке, ошибки игнорируем. */
        fun clearTemp(context: Context) {
            Thread {
                runCatching {
                    // Чистим cacheDir полностью.
                    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                    // files/tmp — наш
                    File(context.filesDir, "tmp").deleteRecursively()
                }
            }.start()
        }
    }

    @Synchronized
    fun retainBackground() {
        check(storageReady()) { "Не завершено восстановление библиотеки" }
        check(!restoring) { "Идёт восстановление копии" }
        // Берём фоновую копию DEK: если сессия открыта — копируем
        // текущий, иначе берём из keystore.
        if (bgDek == null) bgDek = (dek?.copyOf() ?: keys.getOrCreateDek())
        bgUsers++
    }

    @Synchronized
    fun releaseBackground() {
        // An extra release stays at zero instead of going negative. It still clears bgDek.
        bgUsers = (bgUsers - 1).coerceAtLeast(0)
        // Обнуляем фоновую копию DEK, только когда её никто не использует.
        if (bgUsers == 0) { bgDek?.fill(0); bgDek = null }
    }

    /** Держит ли кто-то фоновую копию DEK. */
    @Synchronized
    fun hasBackgroundUsers(): Boolean = bgUsers > 0

    /** Активный DEK, а если сессия закрыта — фоновая копия. */
    @Synchronized
    fun requireDek(): ByteArray {
        check(storageReady()) { "Не завершено восстановление библиотеки" }
        // Returns the live array, not a copy. lock() or releaseBackground() zero it in place, so a
        // caller keeping it afterwards sees zeros. Use copyDek() to keep the bytes.
        return dek ?: bgDek ?: error("Библиотека закрыта")
    }

    @Synchronized
    fun copyDek(): ByteArray = requireDek().copyOf()

    /** Пока идёт восстановление копии, unlock() и retainBackground()
     *  запрещены. */
    private var restoring = false

    /** Восстановление можно начать, только если оно ещё не идёт и нет
     *  фоновых пользователей DEK. */
    @Synchronized fun beginRestore() {
        // Restore waits until every retainBackground() has been matched by a release.
        check(!restoring && bgUsers == 0) {
            "Сначала дождись окончания импорта, загрузки или выгрузки файлов"
        }
        restoring = true
    }

    @Synchronized fun endRestore() { restoring = false }
}
