/*
 * Shared Compose building blocks for the vault's screens: a wrapped native `EditText` for private
 * text entry, a thumbnail view that decrypts, caches and optionally blurs item previews, and small
 * layout pieces for settings cards, rows and choices. `PrivateTextField` keeps the view and
 * Compose state in sync both ways: typing pushes text out through `onChange`, and recomposition
 * pushes a changed `value` back in. `Thumb` loads on the IO dispatcher through `loadThumb`, which
 * checks `App.thumbs` before reading from `app.vault`. A composition local carries TV focus-ring
 * sizing, and a `Set` extension flips membership for selection state.
 */
package app.belnevex.vault.ui

import android.os.Build
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    // The listeners are installed once in `factory`, so they read these updated states to call the
    // newest `onChange` and `onDone` rather than the lambdas from the first composition.
    val latest by rememberUpdatedState(onChange)
    val latestDone by rememberUpdatedState(onDone)
    // Colors are resolved to ARGB ints in composable scope because `factory` and `update` need
    // plain ints; `update` reapplies them so a theme change reaches the existing view.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val hintColor = MaterialTheme.colorScheme.onSurface
        .copy(alpha = 0.55f).toArgb()
    AndroidView(
        factory = { ctx ->
            EditText(ctx).apply {
                maxLines = 1
                // Maps the `inputType` parameter: 1 gives a text password, 2 a numeric password,
                // and any other value plain text without suggestions.
                this.inputType = when (inputType) {
                    1 ->
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    2 ->
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    else -> (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                        (if (secure) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0))
                }
                // `IME_ACTION_DONE` makes the keyboard show a Done key, which reaches the editor
                // action listener below.
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                    EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_DONE
                importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO
                setTextColor(textColor)
                setHintTextColor(hintColor)
                textSize = 16f
                gravity = android.view.Gravity.CENTER_VERTICAL
                // Dropping the background removes the platform underline so the field blends into
                // its Compose container.
                background = null
                this.hint = hint
                // The initial text is set before the watcher is attached, so it is not echoed back
                // through `onChange`.
                setText(value)
                addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: android.text.Editable?) {
                        // Fires after every edit, including the `setText` in `update`; a null
                        // `Editable` is reported as the empty string.
                        latest(s?.toString() ?: "")
                    }
                })
                // Any editor action clears focus, hides the keyboard and then calls `onDone` if
                // one was given; returning true consumes the action.
                setOnEditorActionListener { v, _, _ ->
                    v.clearFocus()
                    val imm = v.context.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
                    imm?.hideSoftInputFromWindow(v.windowToken, 0)
                    latestDone?.invoke()
                    true
                }
            }
        },
        update = { et ->
            et.setTextColor(textColor)
            et.setHintTextColor(hintColor)
            if (et.text.toString() != value) {
                // Text is only replaced when it differs, so the echo of the user's own typing does
                // not reset the caret; when replaced, the caret moves to the end, e.g. showing
                // "ab" with `value` "abc" leaves the caret at 3.
                et.setText(value)
                et.setSelection(et.text.length)
            }
            et.hint = hint
        },
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
fun Thumb(app: App, thumbId: String?, modifier: Modifier) {
    // `thumbId` and `showThumbs` key `produceState`, so a change to either restarts loading; until
    // the load finishes, `bmp` is null and the surface placeholder is shown.
    val showThumbs = app.settings.showThumbs
    val bmp by produceState<ImageBitmap?>(null, thumbId, showThumbs) {
        value = if (thumbId != null && showThumbs) {
            withContext(Dispatchers.IO) { loadThumb(app, thumbId) }
        } else {
            null
        }
    }
    // Blur comes from a collected flow, so toggling it recomposes without reloading the bitmap.
    val blur = app.settings.blurFlow.collectAsState().value
    val image = bmp
    if (image != null && blur && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Modifier.blur has no effect before API 31, so show a plain surface instead of
        // the unblurred thumbnail.
        Box(modifier.background(MaterialTheme.colorScheme.surface))
    } else if (image != null) {
        // `clipToBounds` keeps the 24 dp blur from bleeding past the cropped image's bounds.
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
    // The whole thumbnail is read with a single `read` call into a buffer of `reader.length`
    // bytes; any exception while opening, reading or decoding yields null.
    return try {
        val bytes = app.vault.openReader(id).use { reader ->
            val buf = ByteArray(reader.length.toInt())
            reader.read(0, buf, 0, buf.size)
            buf
        }
        // A failed decode returns null without caching, so a later call tries again; a success
        // caches the Android `Bitmap`, which each cache hit converts to an `ImageBitmap`.
        val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        app.thumbs[id] = bmp
        bmp.asImageBitmap()
    } catch (_: Exception) { null }
}

/** A titled card holding one group of settings or instructions. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/** Heading above a run of sections. */
@Composable
fun GroupTitle(text: String) {
    Text(text, Modifier.padding(top = 12.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Small secondary text that explains the controls around it. */
@Composable
fun Hint(text: String) {
    Text(text, fontSize = 13.sp, lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The outcome of the last action, such as a check's or an export's result. */
@Composable
fun StatusText(text: String) {
    Text(text, fontSize = 14.sp, color = MaterialTheme.colorScheme.secondary)
}

@Composable
fun Bullet(text: String) {
    // Giving the text `weight(1f)` lets long lines wrap beside the bullet instead of running past
    // the row.
    Row { Text("•  "); Text(text, Modifier.weight(1f)) }
}

/** A whole row that toggles a switch; subtitle may be null. */
@Composable
fun SwitchRow(title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle and carries the switch role; the `Switch` gets a null
    // `onCheckedChange` so it is display-only and does not take a second, separate click.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            subtitle?.let { Hint(it) }
        }
        Switch(checked, onCheckedChange = null)
    }
}

/** One choice among int-valued options, each shown by its label. */
@Composable
fun ChoiceRow(label: String, options: List<Pair<Int, String>>, selected: Int, onSelect: (Int) -> Unit) {
    Text(label)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its value equals `selected`; options sharing a value would all
        // show as selected.
        options.forEach { (value, name) -> FilterChip(selected == value, { onSelect(value) }, { Text(name) }) }
    }
}

/** A focusable card with a title and a line of text; [initialFocus] is given focus on entry. */
@Composable
fun ChoiceCard(title: String, body: String, initialFocus: FocusRequester?, onClick: () -> Unit) {
    // Keyed on the requester, so focus is requested once per requester; `runCatching` absorbs the
    // exception `requestFocus` throws when the requester is not yet attached to a node.
    LaunchedEffect(initialFocus) { runCatching { initialFocus?.requestFocus() } }
    // The focus requester is attached only when one is given, matching the effect above.
    Card(onClick, Modifier.fillMaxWidth().then(initialFocus?.let { Modifier.focusRequester(it) } ?: Modifier)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Sizes of the TV screens' focus marks. */
class TvStyle(val focusRingWidth: Dp = 3.dp)

/**
 * Defaults to a 3 dp focus ring; as a static local, providing a different `TvStyle` recomposes the
 * whole subtree below the provider.
 */
val LocalTvStyle = staticCompositionLocalOf { TvStyle() }

/** The set with [id] added, or removed when it is already there. */
fun Set<String>.toggle(id: String): Set<String> = if (id in this) this - id else this + id
