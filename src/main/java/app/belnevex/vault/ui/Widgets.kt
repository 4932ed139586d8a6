package app.belnevex.vault.ui

import android.os.Build
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.belnevex.vault.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Text field backed by a real `EditText`, with autofill disabled and
 * `IME_FLAG_NO_PERSONALIZED_LEARNING` set so typed text doesn't feed keyboard learning.
 * `inputType` 1 gives a text password field, 2 a numeric password field.
 */
@Composable
fun PrivateTextField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
    inputType: Int = 0,
    secure: Boolean = false,
) {
    // Listeners are attached once in the factory, so they read these holders to always call the
    // newest callbacks.
    val latest by rememberUpdatedState(onChange)
    val latestDone by rememberUpdatedState(onDone)
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val hintColor = MaterialTheme.colorScheme.onSurface
        .copy(alpha = 0.55f).toArgb()
    AndroidView(
        factory = { ctx ->
            EditText(ctx).apply {
                maxLines = 1
                this.inputType = when (inputType) {
                    1 ->
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    2 ->
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    else -> (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                        (if (secure) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0))
                }
                // No fullscreen extract editor in landscape; the Done action routes to the editor
                // listener below.
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                    EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_DONE
                importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO
                setTextColor(textColor)
                setHintTextColor(hintColor)
                textSize = 16f
                gravity = android.view.Gravity.CENTER_VERTICAL
                // Drops the platform underline and padding so only the Compose container styles
                // the field.
                background = null
                this.hint = hint
                // Set before the watcher is attached, so the initial value is not echoed back
                // through onChange.
                setText(value)
                addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: android.text.Editable?) {
                        latest(s?.toString() ?: "")
                    }
                })
                setOnEditorActionListener { v, _, _ ->
                    v.clearFocus()
                    val imm = v.context.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
                    imm?.hideSoftInputFromWindow(v.windowToken, 0)
                    latestDone?.invoke()
                    // Returning true consumes every editor action, not only Done.
                    true
                }
            }
        },
        update = { et ->
            et.setTextColor(textColor)
            et.setHintTextColor(hintColor)
            if (et.text.toString() != value) {
                // The check above skips this when text already matches, which avoids resetting the
                // cursor on each recomposition and stops the watcher from firing onChange in a
                // loop. The watcher still fires here with the new value.
                et.setText(value)
                // After an outside change, the cursor goes to the end of the new text.
                et.setSelection(et.text.length)
            }
            et.hint = hint
        },
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
fun Thumb(app: App, thumbId: String?, modifier: Modifier) {
    val showThumbs = app.settings.showThumbs
    // The loader restarts whenever the id or the showThumbs setting changes.
    val bmp by produceState<ImageBitmap?>(null, thumbId, showThumbs) {
        value = if (thumbId != null && showThumbs) {
            // Decryption and decoding run off the main thread.
            withContext(Dispatchers.IO) { loadThumb(app, thumbId) }
        } else {
            null
        }
    }
    val blur = app.settings.blurFlow.collectAsState().value
    val image = bmp
    if (image != null && blur && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Modifier.blur has no effect before API 31, so show a plain surface instead of
        // the unblurred thumbnail.
        Box(modifier.background(MaterialTheme.colorScheme.surface))
    } else if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = if (blur) modifier.clipToBounds().blur(24.dp) else modifier,
        )
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surface))
    }
}

/**
 * Decrypts an item's thumbnail fully into memory and memoizes the decoded bitmap in [App.thumbs].
 * Returns null if the thumbnail can't be read or decoded.
 */
private fun loadThumb(app: App, id: String): ImageBitmap? {
    // in-memory cache hit
    app.thumbs[id]?.let { return it.asImageBitmap() }
    return try {
        val bytes = app.vault.openReader(id).use { reader ->
            val buf = ByteArray(reader.length.toInt())
            reader.read(0, buf, 0, buf.size)
            buf
        }
        // Undecodable bytes return null without caching, so the next request tries again.
        val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // The Android Bitmap is cached and wrapped again on each hit.
        app.thumbs[id] = bmp
        bmp.asImageBitmap()
    } catch (_: Exception) { null }
}
