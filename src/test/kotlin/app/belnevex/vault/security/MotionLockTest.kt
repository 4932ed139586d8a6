/*
 * Drives MotionLock with hand-made accelerometer events from a shadow SensorManager and counts the
 * calls of its lock callback. Each reading also advances the system clock by 300 ms. Settings
 * change between calls to start(). The counts show which motion locks under which setting, and
 * that nothing locks after stop().
 */
package app.belnevex.vault.security

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import app.belnevex.vault.testApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MotionLockTest {
    private val app = testApp()
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * The accelerometer is added to the shadow SensorManager so there is a sensor for the events
     * below to come from.
     */
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply {
        addSensor(accelerometer)
    }
    private var locks = 0
    /**
     * The callback only counts locks, and each test compares that count.
     */
    private val lock = MotionLock(app, app.settings) { locks++ }

    private fun feed(x: Float, y: Float, z: Float) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(x, y, z)).build())
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
    }

    @Test
    fun locksFaceDownAndOnShakeOnlyWhileTheirSettingIsOn() {
        lock.start()
        // z at -9.8 is gravity along the screen's back, the device lying face down. Four readings
        // 300 ms apart span about 0.9 s.
        repeat(4) { feed(0f, 0f, -9.8f) }
        assertEquals(0, locks)

        // start() is called again after each setting change, and the count shows the new setting
        // in effect from that start.
        app.settings.lockOnFaceDown = true
        lock.start()
        repeat(4) { feed(0f, 0f, -9.8f) }
        assertEquals(1, locks)
        // x at 30 with z at 9.8 is a strong sideways push with the screen up; with shake off it
        // adds no lock.
        repeat(3) { feed(30f, 0f, 9.8f) }
        assertEquals(1, locks)

        app.settings.lockOnShake = true
        lock.start()
        repeat(3) { feed(30f, 0f, 9.8f) }
        assertEquals(2, locks)
        lock.stop()
        // After stop() face-down readings leave the count at 2.
        repeat(4) { feed(0f, 0f, -9.8f) }
        assertEquals(2, locks)
    }
}
