package app.belnevex.vault.security

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Locks when the phone is laid face down (while [Settings.lockOnFaceDown]) or shaken (while
 * [Settings.lockOnShake]). Listens to the accelerometer only between [start] and [stop].
 */
class MotionLock(context: Context, private val settings: Settings, private val onLock: () -> Unit) : SensorEventListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var faceDownSince = 0L
    private var shakes = 0
    private var lastShakeAt = 0L

    fun start() {
        stop()
        if (!settings.lockOnFaceDown && !settings.lockOnShake) return
        val accel = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensors?.unregisterListener(this)
        faceDownSince = 0L
        shakes = 0
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        val now = SystemClock.elapsedRealtime()
        if (settings.lockOnFaceDown) {
            // Screen down: gravity pulls along -z while the phone lies still.
            if (z < -FACE_DOWN_Z && abs(x) < 3f && abs(y) < 3f) {
                if (faceDownSince == 0L) faceDownSince = now
                else if (now - faceDownSince >= FACE_DOWN_MS) { faceDownSince = 0L; onLock(); return }
            } else faceDownSince = 0L
        }
        if (settings.lockOnShake) {
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            if (g > SHAKE_G) {
                if (now - lastShakeAt > SHAKE_GAP_MS) shakes = 0
                if (now - lastShakeAt > 100) { shakes++; lastShakeAt = now }
                if (shakes >= SHAKES) { shakes = 0; onLock() }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val FACE_DOWN_Z = 8f
        const val FACE_DOWN_MS = 500L
        const val SHAKE_G = 2.5f
        const val SHAKES = 2
        const val SHAKE_GAP_MS = 1000L
    }
}
