/*
 * Keeps an NSD registration alive through the supplied register and unregister callbacks, driven
 * by repeated ensureRegistered calls rather than by a timer. Each attempt gets a fresh listener,
 * and callbacks act only while that listener is still the current one, so late callbacks from
 * superseded attempts are ignored or undone. Failures, timeouts and unrequested unregistration all
 * schedule a backoff retry. stop ends the cycle: every later ensureRegistered call returns at
 * once.
 */
package app.belnevex.vault.remote

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock

/**
 * Единый жизненный цикл NSD-advertisement.
 *
 * `registered` относится к текущему listener; всё состояние защищено
 * монитором этого объекта.
 */
internal class PhoneAdvertisement(
    private val register: (NsdManager.RegistrationListener) -> Unit,
    private val unregister: (NsdManager.RegistrationListener) -> Unit,
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    private var listener: NsdManager.RegistrationListener? = null
    private var network: Network? = null
    private var registered = false
    /**
     * Time the current attempt began, as read from now(). It is used for the confirmation timeout.
     */
    private var startedAt = 0L
    /**
     * Earliest time a new attempt may start. A value of 0 allows an immediate start.
     */
    private var retryAt = 0L
    /**
     * Consecutive failures, capped at 5, used as the backoff exponent. It is reset by a confirmed
     * registration or a network change.
     */
    private var failures = 0
    private var stopped = false

    /**
     * Запускает новую регистрацию, если сеть сменилась, текущая попытка
     * не подтвердилась за REGISTRATION_TIMEOUT_MS или подошло время повтора.
     */
    @Synchronized
    fun ensureRegistered(currentNetwork: Network? = null) {
        if (stopped) return
        if (currentNetwork != null && currentNetwork != network) {
            // Первая известная сеть лишь запоминается; при смене сети текущая
            // регистрация сбрасывается вместе с retry-state.
            val hadBelief = network != null
            network = currentNetwork
            if (hadBelief) {
                val stale = listener
                listener = null
                registered = false
                if (stale != null) runCatching { unregister(stale) }
                failures = 0
                retryAt = 0L
            }
        }
        val nowMillis = now()
        val active = listener
        if (active != null) {
            // A pending attempt is left alone for up to 15 s. If it started at 1000, a call at
            // 10000 returns, while a call at 16000 abandons it and counts a failure.
            if (registered ||
                nowMillis - startedAt < REGISTRATION_TIMEOUT_MS
            ) return
            listener = null
            runCatching { unregister(active) }
            deferRetry(nowMillis)
        }
        if (nowMillis < retryAt) return
        // The lateinit variable lets the callbacks refer to their own listener instance for
        // identity checks against listener.
        lateinit var attempt: NsdManager.RegistrationListener
        attempt = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                synchronized(this@PhoneAdvertisement) {
                    if (!stopped && listener === attempt) {
                        registered = true
                        failures = 0
                    } else {
                        // A confirmation that arrives after the attempt was superseded or stopped
                        // is withdrawn, so no advertisement is left without an owner.
                        runCatching { unregister(attempt) }
                    }
                }
            }

            override fun onRegistrationFailed(
                info: NsdServiceInfo,
                errorCode: Int,
            ) {
                failed(attempt)
            }

            // Every unregister call here happens after the listener has stopped being current, so
            // nothing needs updating.
            override fun onUnregistrationFailed(
                info: NsdServiceInfo,
                errorCode: Int,
            ) = Unit

            // Unregistration of the current listener that this class did not request is treated as
            // a failure and leads to a retry.
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                failed(attempt)
            }
        }
        listener = attempt
        registered = false
        startedAt = nowMillis
        // A register call that throws counts as a failure immediately. failed re-enters the same
        // monitor.
        runCatching { register(attempt) }.onFailure { failed(attempt) }
    }

    @Synchronized
    private fun failed(target: NsdManager.RegistrationListener) {
        if (!stopped && listener === target) {
            listener = null
            registered = false
            deferRetry(now())
        }
    }

    // Экспоненциальная пауза перед повтором: 3 с, удваивается, не больше 30 с.
    private fun deferRetry(time: Long) {
        // Produces delays of 3000, 6000, 12000, 24000 and then 30000 ms. The fifth failure would
        // give 48000, but it is capped.
        failures = minOf(failures + 1, 5)
        retryAt = time + minOf(3000L shl (failures - 1), 30_000L)
    }

    @Synchronized
    fun stop() {
        // The flag is set before unregistering, so any callback from the active listener finds
        // stopped already true and does nothing.
        stopped = true
        val active = listener
        listener = null
        registered = false
        if (active != null) runCatching { unregister(active) }
    }

    private companion object {
        const val REGISTRATION_TIMEOUT_MS = 15_000L
    }
}
