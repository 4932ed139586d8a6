/*
 * Runs the TV receiver flow from the first-run screen against a loopback socket that plays the
 * phone. A background thread answers one HTTP request with 401 and keeps the request line and
 * body. Meanwhile the test feeds Robolectric's NSD shadow a found service and then a resolved one
 * pointing at that socket, picks it, types a six-digit code, and checks both the "wrong code"
 * notice and the captured request.
 */
package app.belnevex.vault.ui.web

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.belnevex.vault.StartTestSupport
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** The TV receiver chosen at first run; Robolectric's NSD service plays the network that finds the phone. */
@RunWith(RobolectricTestRunner::class)
class ReceiverScreenTest : StartTestSupport() {
    /**
     * Loopback only, port 0 for a free port, with a backlog of 50.
     */
    private val phone = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    @After fun close() = phone.close()

    @Test
    fun phoneFoundOnTheNetworkIsSentTheTypedCode() {
        var login = ""
        // The phone reads the login request and refuses the code.
        val answer = Thread {
            phone.accept().use { s ->
                val inp = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                // Header lines are read up to the blank line. ISO_8859_1 maps one byte to one
                // char, so Content-Length also counts the chars of the body.
                val head = generateSequence { inp.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                val length = head.first { it.startsWith("Content-Length:") }.substringAfter(':').trim().toInt()
                // The request line is joined to the body, giving for example "POST /api/login
                // HTTP/1.1 code=123456", which the final startsWith and endsWith checks accept.
                login = head.first() + " " + String(CharArray(length).also { inp.read(it) })
                s.getOutputStream().write("HTTP/1.1 401 X\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
            }
        }.apply { start() }
        tap("Приёмник для ТВ")
        waitFor("Ищу телефон в сети…")
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        val advertised = NsdServiceInfo().apply { serviceName = "Pixel"; serviceType = "_ovi._tcp" }
        // The app must have registered exactly one discovery listener for "_ovi._tcp"; the test
        // calls it as the network would.
        rule.runOnUiThread { nsd.getDiscoveryListeners("_ovi._tcp")!!.single().onServiceFound(advertised) }
        rule.waitForIdle()
        val resolved = NsdServiceInfo().apply { serviceName = "Pixel"; host = phone.inetAddress; port = phone.localPort }
        rule.runOnUiThread { nsd.getResolveListeners(advertised)!!.single().onServiceResolved(resolved) }
        // The list row shows the service name, three spaces, then host:port.
        tap("Pixel   127.0.0.1:${phone.localPort}")
        "123456".forEach { tap(it.toString()) }
        waitFor("Неверный код")
        // Joining the thread guarantees that login has been written before it is checked.
        answer.join()
        assertTrue(login, login.startsWith("POST /api/login ") && login.endsWith(" code=123456"))
    }
}
