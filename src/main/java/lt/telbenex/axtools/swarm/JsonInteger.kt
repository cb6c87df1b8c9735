package lt.telbenex.axtools.swarm

import java.math.BigDecimal
import java.math.BigInteger

/**
 * A JSON number with an exact integer value, as a Long; null for anything else (strings,
 * fractions, NaN, infinities, numbers outside Long).
 */
internal fun jsonInteger(value: Any?): Long? = when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Double -> exact(value)
    is Float -> exact(value.toDouble())
    is BigInteger -> if (value.bitLength() < 64) value.toLong() else null
    is BigDecimal -> try { value.longValueExact() } catch (e: ArithmeticException) { null }
    else -> null
}

/** The same as [jsonInteger], called on the value. */
@JvmName("jsonIntegerOf")
internal fun Any?.jsonInteger(): Long? = jsonInteger(this)

// -2^63 and 2^63 are exact doubles; Long.MAX_VALUE.toDouble() is 2^63, itself out of range.
private fun exact(d: Double): Long? =
    if (d.isFinite() && d == Math.floor(d) && d >= Long.MIN_VALUE.toDouble() && d < Long.MAX_VALUE.toDouble()) {
        d.toLong()
    } else {
        null
    }
