package lt.telbenex.axtools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Feeds z-axis samples into a [FaceDownDetector] while active.
 *
 * Prefers the gravity sensor and falls back to the accelerometer; only the
 * raw accelerometer readings are smoothed.
 */
internal class FaceDownSensor(
    context: Context,
    private val detector: FaceDownDetector,
) : SensorEventListener {

    private val manager = context.getSystemService(SensorManager::class.java)
    private val sensor: Sensor? = manager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
        ?: manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Gravity readings need no extra filtering; only the accelerometer is smoothed.
     */
    private val smooth = sensor != null && sensor.type == Sensor.TYPE_ACCELEROMETER
    private var active = false

    // Low-pass filter of the z axis, so accelerometer noise crossing the
    // threshold does not reset the hold timer.
    private var z = Float.NaN

    fun setActive(active: Boolean) {
        if (active == this.active) return
        this.active = active
        val mgr = manager ?: return
        val sen = sensor ?: return
        if (active) {
            mgr.registerListener(this, sen, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            mgr.unregisterListener(this)
            detector.reset()
            // NaN makes the next active period start from a raw sample, not a stale average.
            z = Float.NaN
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) return
        val sample = event.values[2]
        // With SMOOTHING 0.2, a prior z of -9.0 and a sample of -4.0 give -8.0.
        z = if (smooth && !z.isNaN()) z + SMOOTHING * (sample - z) else sample
        // Sensor timestamps are nanoseconds; dividing by a million gives milliseconds.
        detector.onGravity(z, event.timestamp / 1_000_000L)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private companion object {
        const val SMOOTHING = 0.2f
    }
}
