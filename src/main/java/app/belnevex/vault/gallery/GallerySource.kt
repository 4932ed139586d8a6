package app.belnevex.vault.gallery

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

// Чтение фото/видео с самого телефона через MediaStore: только список файлов
// и их уменьшенные копии.
//
// Доступ к файлам выдаётся по-разному в зависимости от версии Android. На
// Android 14 есть "выборочный" доступ: владелец сам отмечает нужные
// фото/видео в системном окне. На более старых версиях нужен доступ
// ко всей галерее на чтение.
class GallerySource(private val context: Context) {

    /**
     * The id prefix encodes the source: "v" for a MediaStore video row, "i" for an image row, "p"
     * plus list position for a file the owner picked.
     */
    data class Item(
        val id: String,
        val video: Boolean,
        val name: String,
        val date: Long,
        val durMs: Long,
        val size: Long,
        val folder: String,
        val w: Int,
        val h: Int,
        val uri: Uri,
        val mime: String,
    )

    // Файлы, которые владелец сам выбрал через системное окно.
    // Держим только в памяти.
    @Volatile private var picked: List<Item> = emptyList()

    fun getPicked(): List<Item> = picked

    // Можно ли вообще показать что-то из галереи телефона прямо сейчас:
    // доступ ко всей галерее по любому из медиа-прав, либо точечно
    // отобранные файлы (Android 14+).
    fun hasAccess(): Boolean = hasAccess(false) || hasAccess(true)

    // Проверка прав: Android 13+ разделяет видео и картинки, более старые — одно общее.
    private fun hasAccess(video: Boolean): Boolean {
        fun granted(perm: String) =
            ContextCompat.checkSelfPermission(context, perm) ==
                PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= 33) {
            val perm = if (video) Manifest.permission.READ_MEDIA_VIDEO
                       else Manifest.permission.READ_MEDIA_IMAGES
            // На Android 14 заодно считаем и точечно отобранные файлы,
            // а не только полное чтение всего медиа-хранилища.
            return granted(perm) ||
                (Build.VERSION.SDK_INT >= 34 &&
                    granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
        }
        return granted(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun items(): List<Item> {
        val all = ArrayList<Item>()
        // Ошибка чтения одного вида медиа даёт для него пустой список.
        if (hasAccess(false)) all.addAll(runCatching { query(false) }.getOrDefault(emptyList()))
        if (hasAccess(true)) all.addAll(runCatching { query(true) }.getOrDefault(emptyList()))
        // Picked items carry the time they were picked, so they usually sort ahead of the
        // MediaStore rows.
        return (all + picked).sortedByDescending { it.date }
    }

    // Один конкретный файл по его строковому идентификатору — того же вида,
    // что возвращает items() (video=true → "v"+id, иначе "i"+id).
    fun find(id: String): Item? {
        picked.find { it.id == id }?.let { return it }   // точечно выбранные владельцем
        // The `return null` inside `when` exits `find` itself, because `let` is inline.
        val video = id.firstOrNull().let { prefix -> when (prefix) {
            'v' -> true
            'i' -> false
            else -> return null
        }}
        // Negative row ids are rejected, so an id like "i-3" returns null before any query runs.
        val rowId = id.drop(1).toLongOrNull()?.takeIf { it >= 0 } ?: return null
        // Пере-собираем строку из найденных частей и сверяем с исходной:
        // так форматы вроде "v+5" или "i007" отсекаются без отдельной
        // ручной проверки.
        if (id != (if (video) "v" else "i") + rowId) return null
        // A picked item was already returned above, so only the row's own media permission matters
        // here.
        if (!hasAccess(video)) return null
        return runCatching { query(video, rowId).firstOrNull { it.id == id } }.getOrNull()
    }

    // Владелец отобрал конкретные фото/видео в системном окне Android.
    // Запоминаем только ссылки, без копирования; файлы, которые не удалось
    // описать, пропускаем.
    fun setPicked(uris: List<Uri>) {
        // Ids are list positions, so a new selection reuses "p0", "p1" and so on. A stale id may
        // then resolve to a different file.
        picked = uris.mapIndexedNotNull { index, uri ->
            runCatching { describe("p$index", uri) }.getOrNull()
        }
    }

    // У системно выбранных файлов есть только ссылка — названия, размера
    // и типа придётся прочитать вручную. Вместо даты проставляем время выбора.
    private fun describe(id: String, uri: Uri): Item {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri)
        // This name is kept when the provider gives none. It is also what
        // `GalleryMediaType.resolve` sees when the type is unknown.
        var name = "файл"
        var size = 0L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)?.let { name = it }
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
        val media = GalleryMediaType.resolve(mime, name)
        val video = media.video
        val resolvedMime = media.mime

        var dur = 0L
        // Any failure leaves the duration at 0 instead of dropping the file.
        if (video) runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()?.let { dur = it }
            } finally { retriever.release() }
        }

        return Item(
            id = id,
            video = video,
            name = name,
            date = System.currentTimeMillis(),
            durMs = dur,
            size = size,
            folder = "Выбранные",
            w = 0, h = 0,
            uri = uri,
            mime = resolvedMime,
        )
    }

    // Список фото или видео из MediaStore; forId — одна конкретная строка.
    // Длительность читаем только у видео.
    private fun query(video: Boolean, forId: Long? = null): List<Item> {
        val out = ArrayList<Item>()
        val resolver = context.contentResolver
        val coll = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                   else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // DATE_TAKEN — когда сняли реально, DATE_ADDED — когда попал в галерею.
        val proj = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_TAKEN,
        )
        if (video) proj += MediaStore.Video.Media.DURATION
        // Тем же запросом читаем и одну конкретную строку по id.
        val cursor = resolver.query(
            if (forId != null) ContentUris.withAppendedId(coll, forId) else coll,
            proj.toTypedArray(), null, null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC")
        // Если курсор не открылся — возвращаем пустой список.
        // Читаем не больше MAX_ITEMS строк.
        cursor?.use { c ->
            var n = 0
            // Each kind is capped separately, so `items()` can return up to 2 × MAX_ITEMS rows
            // plus the picked files.
            while (c.moveToNext() && n < MAX_ITEMS) {
                n++
                val id = c.getLong(0)
                // Column indices follow the order of `proj`. 8 is DATE_TAKEN and 9 is DURATION,
                // which exists only for video. Inserting a column earlier in the list shifts every
                // index.
                val taken = if (c.isNull(8)) 0L else c.getLong(8)
                // DATE_TAKEN is in milliseconds and DATE_ADDED is in seconds, so the fallback is
                // multiplied: 1_700_000_000 s becomes 1_700_000_000_000 ms.
                out += Item(
                    id = (if (video) "v" else "i") + id,
                    video = video,
                    name = c.getString(1) ?: "",
                    date = if (taken > 0) taken else c.getLong(2) * 1000,
                    durMs = if (video && !c.isNull(9)) c.getLong(9) else 0L,
                    size = c.getLong(3),
                    folder = c.getString(7) ?: "",
                    w = c.getInt(4),
                    h = c.getInt(5),
                    uri = ContentUris.withAppendedId(coll, id),
                    mime = c.getString(6) ?: if (video) "video/mp4" else "image/jpeg",
                )
            }
        }
        return out
    }

    // Уменьшенная копия для сетки: JPEG не шире 400 пикселей.
    fun thumb(item: Item): ByteArray? = runCatching {
        val resolver = context.contentResolver
        val bmp: Bitmap = when {
            // On API 29+ the system thumbnail covers both images and video. The branches below
            // serve older versions only.
            Build.VERSION.SDK_INT >= 29 ->
                resolver.loadThumbnail(item.uri, Size(400, 300), null)
            item.video -> {
                val mmr = MediaMetadataRetriever()
                // The time is in microseconds, so this takes the frame at 1 second.
                try { mmr.setDataSource(context, item.uri); mmr.getFrameAtTime(1_000_000) }
                finally { mmr.release() }
            }
            else -> {
                // Each side is decoded at 1/8, so 4000×3000 becomes 500×375, which is then scaled
                // down to 400 wide.
                val opt = BitmapFactory.Options().apply { inSampleSize = 8 }
                resolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
            }
        } ?: return@runCatching null
        var sized: Bitmap? = null
        try {
            val scaled = if (bmp.width > 400)
                // The height keeps the aspect ratio: 1600×1200 becomes 400×300. A very wide 4000×5
                // would give height 0, hence the floor of 1.
                Bitmap.createScaledBitmap(bmp, 400, (bmp.height * 400 / bmp.width).coerceAtLeast(1), true)
            else bmp
            sized = scaled
            val os = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, os)
            os.toByteArray()
        } finally {
            // Битмапы освобождаем и при ошибке сжатия.
            if (sized != null && sized !== bmp) sized.recycle()
            bmp.recycle()
        }
    }.getOrNull()

    /**
     * A missing or revoked file throws here instead of returning null.
     */
    @Throws(FileNotFoundException::class)
    fun open(item: Item): ParcelFileDescriptor? =
        context.contentResolver.openFileDescriptor(item.uri, "r")

    companion object {
        // Предел строк за один запрос к MediaStore.
        const val MAX_ITEMS = 5000
    }
}
