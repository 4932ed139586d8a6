/*
 * Checks code pairing and library parsing as the receiver sees them. The first test runs a
 * one-connection server thread that counts requests and always answers 401 with an empty JSON
 * object. It calls the submit action from CodeStageSubmitClick twice with Compose state holders,
 * first with five digits, then with six. The second test feeds a JSON reply to parseLib and
 * compares the result field by field and as a whole RLib.
 */
package app.belnevex.vault.ui

import androidx.compose.runtime.mutableStateOf
import app.belnevex.vault.remote.RemoteClient
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV receiver's side of pairing and of reading the phone's library. */
@RunWith(RobolectricTestRunner::class)
class ReceiverRulesTest {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * Incremented on the server thread and read by the test after join.
     */
    @Volatile private var requests = 0

    @After fun close() = server.close()

    @Test
    fun aWrongCodeIsShownAndClearedWhileFiveDigitsSendNothing() {
        val phone = Thread {
            server.accept().use { s ->
                requests++
                val inp = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                generateSequence { inp.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                // The 401 reply with body {} is what the submit answers with the wrong-code
                // message checked below.
                s.getOutputStream().write(("HTTP/1.1 401 X\r\nContent-Type: application/json\r\nContent-Length: 2\r\n" +
                    "Connection: close\r\n\r\n{}").toByteArray())
            }
        }.apply { start() }
        val code = RStage.Code("Pixel", "127.0.0.1", server.localPort)
        val digits = mutableStateOf("12345")
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        var paired: RemoteClient? = null
        // CodeStageSubmitClick returns the click action, which is invoked at once. runBlocking
        // passes its scope, so any work launched on it ends before runBlocking returns.
        runBlocking { CodeStageSubmitClick(digits, this, busy, error, code) { paired = it }() }
        // Five digits send nothing: the server saw no request.
        assertEquals(0, requests)
        digits.value = "123456"
        runBlocking { CodeStageSubmitClick(digits, this, busy, error, code) { paired = it }() }
        phone.join()
        assertEquals(1, requests)
        // After the refusal the error is set, the digits are cleared, busy is back to false and no
        // client is handed on.
        assertEquals("Неверный код", error.value)
        assertEquals("", digits.value)
        assertFalse(busy.value)
        assertNull(paired)
    }

    @Test
    fun libraryReplyBecomesTheReceiversLibraryWithViewDefaults() {
        // Video a carries every field, while video b carries only id, title and folder, so b's
        // other fields fall back to defaults such as an empty tag list.
        val lib = parseLib(JSONObject("""{"videos":[
            {"id":"a","title":"A","dur":60000,"size":5,"fav":true,"folder":null,"thumb":true,"added":1,"ext":"mp4","pos":7000,"last":2,"tags":["x"]},
            {"id":"b","title":"B","folder":3}],
            "folders":[{"id":3,"name":"Trips"}]}"""))
        assertEquals(listOf("a", "b"), lib.videos.map { it.id })
        // JSON null for folder becomes a Kotlin null, and 3 becomes 3L.
        assertNull(lib.videos[0].folder)
        assertEquals(3L, lib.videos[1].folder)
        assertEquals(listOf("x"), lib.videos[0].tags)
        assertEquals(emptyList<String>(), lib.videos[1].tags)
        assertEquals(listOf(3L to "Trips"), lib.folders)
        // The view settings absent from the reply come out as thumbs true and the other three
        // false.
        assertEquals(RLib(lib.videos, lib.folders, thumbs = true, blurControl = false, blur = false, numbers = false), lib)
        // A reply without videos makes parseLib throw JSONException.
        assertThrows(JSONException::class.java) { parseLib(JSONObject("""{"folders":[]}""")) }
    }
}
