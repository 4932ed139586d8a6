package app.belnevex.vault

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * A local HTTPS server. Its authority goes into a trust store named by the standard JSSE properties,
 * so the app's own client trusts the local server as it would a public one.
 */
object LocalHttps {
    private val root = HeldCertificate.Builder().certificateAuthority(0).build()
    private val serverCerts: HandshakeCertificates = HandshakeCertificates.Builder().heldCertificate(
        HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("localhost").build(),
    ).build()

    /** An AVI header (10 s, 320x240): the library reads its duration without a platform decoder. */
    val aviHead: ByteArray = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(1_000_000); put("AVI LIST".toByteArray()); putInt(68)
        put("hdrlavih".toByteArray()); putInt(56); putInt(33_333); position(48); putInt(300)
        position(64); putInt(320); putInt(240)
    }.array()

    private val trustStore: File by lazy {
        val file = File.createTempFile("test-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test-root", root.certificate)
            file.outputStream().use { store(it, "test".toCharArray()) }
        }
        file
    }

    /** A server to start; each Robolectric sandbox has its own authority, so the trust store is named again here. */
    fun server(): MockWebServer {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        return MockWebServer().apply { useHttps(serverCerts.sslSocketFactory(), false) }
    }
}
