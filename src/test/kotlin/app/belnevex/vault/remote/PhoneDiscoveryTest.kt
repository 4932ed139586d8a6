/*
 * Exercises PhoneFinder and PhoneAdvertisement without real network service discovery. FakeDriver
 * records every discovery and resolve listener, so the test can call their callbacks by hand. The
 * main Looper's shadow moves time for the retries PhoneFinder posts to its Handler.
 * PhoneAdvertisement gets register and unregister lambdas that record listeners, plus a clock
 * lambda the test advances, so its backoff is checked without waiting.
 */
package app.belnevex.vault.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneDiscoveryTest {

    /**
     * Implements the driver calls as records. multicast shows whether multicast is held, and
     * discoveries and resolves keep listeners in call order, so resolves[1] is the second resolve
     * request.
     */
    private class FakeDriver : PhoneFinder.Driver {
        var multicast = false
        val discoveries = mutableListOf<NsdManager.DiscoveryListener>()
        val resolves = mutableListOf<NsdManager.ResolveListener>()
        override fun acquireMulticast() { multicast = true }
        override fun releaseMulticast() { multicast = false }
        override fun watchNetwork(changed: () -> Unit) = Unit
        override fun unwatchNetwork() = Unit
        override fun discover(listener: NsdManager.DiscoveryListener) { discoveries += listener }
        override fun stopDiscovery(listener: NsdManager.DiscoveryListener) = Unit
        override fun resolve(info: NsdServiceInfo, listener: NsdManager.ResolveListener) { resolves += listener }
        override fun cancelResolve(listener: NsdManager.ResolveListener) = Unit
    }

    /**
     * A port other than 0 also sets a loopback host address, which is what a resolved service
     * carries. The default 0 leaves both unset, as for a found but unresolved service.
     */
    private fun info(name: String, port: Int = 0) = NsdServiceInfo().apply {
        serviceName = name
        if (port != 0) { this.port = port; hostAddresses = listOf(InetAddress.getByName("127.0.0.1")) }
    }

    private val driver = FakeDriver()
    private val finder = PhoneFinder(driver, Handler(Looper.getMainLooper()))
    /**
     * Advances the main Looper's clock by ms and runs the Handler tasks that fall due within it.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun resolvedPhoneIsListedOnceAndForgottenOnStop() {
        finder.start()
        assertEquals(true, driver.multicast)
        driver.discoveries.single().onServiceFound(info("Pixel"))
        driver.resolves.single().onServiceResolved(info("Pixel", 8765))
        assertEquals(listOf(PhoneFinder.Found("Pixel", "127.0.0.1", 8765)), finder.found.value)
        // The same host and port under a new name replaces the old entry.
        driver.discoveries.single().onServiceFound(info("Pixel 8"))
        // resolves[1] is the resolve request started by the second onServiceFound.
        driver.resolves[1].onServiceResolved(info("Pixel 8", 8765))
        assertEquals(listOf(PhoneFinder.Found("Pixel 8", "127.0.0.1", 8765)), finder.found.value)
        // stop() empties the list and releases multicast.
        finder.stop()
        assertEquals(emptyList<PhoneFinder.Found>(), finder.found.value)
        assertEquals(false, driver.multicast)
    }

    @Test
    fun resolveWithoutPortIsRetriedAfterASecondThreeTimesInAll() {
        finder.start()
        driver.discoveries.single().onServiceFound(info("TV"))
        // Each pass resolves without a port. At 999 ms no new resolve has started, and 1 ms later
        // the next one has. After the third pass no fourth comes, so the service is never listed.
        for (attempt in 1..3) {
            assertEquals(attempt, driver.resolves.size)
            driver.resolves.last().onServiceResolved(info("TV"))
            later(999)
            assertEquals(attempt, driver.resolves.size)
            later(1)
        }
        assertEquals(3, driver.resolves.size)
        assertEquals(emptyList<PhoneFinder.Found>(), finder.found.value)
    }

    @Test
    fun advertisementRetriesWithGrowingPausesAndStopsForGood() {
        // PhoneAdvertisement reads time only through the third lambda, so its pauses are measured
        // on this variable.
        var clock = 0L
        val registered = mutableListOf<NsdManager.RegistrationListener>()
        val unregistered = mutableListOf<NsdManager.RegistrationListener>()
        val ad = PhoneAdvertisement({ registered += it }, { unregistered += it }, { clock })
        ad.ensureRegistered()
        // Pauses double from 3 s and stop growing at 30 s: 3000, 6000, 12000, 24000, then 30000
        // twice. Each pass fails the latest attempt and checks that ensureRegistered does nothing
        // 1 ms before the pause ends. It then checks that a new attempt is registered exactly when
        // the pause ends.
        for (pause in listOf(3_000L, 6_000, 12_000, 24_000, 30_000, 30_000)) {
            val count = registered.size
            registered.last().onRegistrationFailed(NsdServiceInfo(), 0)
            clock += pause - 1
            ad.ensureRegistered()
            assertEquals(count, registered.size)
            clock += 1
            ad.ensureRegistered()
            assertEquals(count + 1, registered.size)
        }
        // A late confirmation of a replaced attempt is taken back; the current one holds.
        registered.first().onServiceRegistered(NsdServiceInfo())
        assertEquals(listOf(registered.first()), unregistered)
        registered.last().onServiceRegistered(NsdServiceInfo())
        // With the current attempt confirmed, ensureRegistered starts nothing new 60 s later, so
        // registered stays at 7: the first attempt plus six retries.
        clock += 60_000
        ad.ensureRegistered()
        assertEquals(7, registered.size)
        // stop() unregisters the current listener, and ensureRegistered after it registers
        // nothing.
        ad.stop()
        assertEquals(registered.last(), unregistered.last())
        ad.ensureRegistered()
        assertEquals(7, registered.size)
    }
}
