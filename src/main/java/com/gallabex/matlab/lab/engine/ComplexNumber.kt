/*
 * Immutable complex value with arithmetic operators and elementary functions built on kotlin.math
 * double routines. Division and square root scale their inputs by the largest component magnitude
 * before squaring anything. power() uses exponentiation by squaring for whole exponents and
 * otherwise goes through logarithm() and exponential(), so phase() fixes the branch used by
 * non-integer powers.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

data class ComplexNumber(
    val real: Double,
    val imaginary: Double = 0.0
) {
    operator fun plus(other: ComplexNumber): ComplexNumber {
        return ComplexNumber(
            real + other.real,
            imaginary + other.imaginary
        )
    }

    operator fun minus(other: ComplexNumber): ComplexNumber {
        return ComplexNumber(
            real - other.real,
            imaginary - other.imaginary
        )
    }

    operator fun times(other: ComplexNumber): ComplexNumber {
        return ComplexNumber(
            real * other.real - imaginary * other.imaginary,
            real * other.imaginary + imaginary * other.real
        )
    }

    /**
     * Both operands are divided by the same scale, which cancels in the quotient: for a 3+4i
     * divisor this gives 0.75+1i with denominator 1.5625 instead of 25, so large components do not
     * overflow when squared.
     */
    operator fun div(other: ComplexNumber): ComplexNumber {
        // Scale both operands to avoid overflow in the denominator
        val scale = maxOf(abs(other.real), abs(other.imaginary))
        // A zero divisor makes scale 0.0, so plain IEEE division returns infinities or NaN, e.g.
        // (1+0i)/0 gives real Infinity and imaginary NaN.
        if (scale == 0.0) {
            return ComplexNumber(real / scale, imaginary / scale)
        }
        val otherReal = other.real / scale
        val otherImaginary = other.imaginary / scale
        val currentReal = real / scale
        val currentImaginary = imaginary / scale
        val denominator = otherReal * otherReal + otherImaginary * otherImaginary
        return ComplexNumber(
            (currentReal * otherReal + currentImaginary * otherImaginary) / denominator,
            (currentImaginary * otherReal - currentReal * otherImaginary) / denominator
        )
    }

    fun conjugate(): ComplexNumber = ComplexNumber(real, -imaginary)

    fun magnitude(): Double = hypot(real, imaginary)

    fun phase(): Double = atan2(imaginary, real)

    fun exponential(): ComplexNumber {
        val radius = exp(real)
        return ComplexNumber(radius * cos(imaginary), radius * sin(imaginary))
    }

    fun logarithm(): ComplexNumber {
        return ComplexNumber(ln(magnitude()), phase())
    }

    /**
     * Returns the principal root, whose real part is never negative.
     */
    fun squareRoot(): ComplexNumber {
        // A purely real input skips scaling; a negative one gives a purely imaginary root, e.g. -4
        // gives 0+2i.
        if (imaginary == 0.0) {
            return if (real >= 0.0) {
                ComplexNumber(sqrt(real), 0.0)
            } else {
                ComplexNumber(0.0, sqrt(-real))
            }
        }
        val scale = maxOf(abs(real), abs(imaginary))
        val root = sqrt(scale)
        // normalized is (|z| + |real|) / scale, so halfRoot = sqrt((|z| + |real|) / 2); for 3+4i:
        // scale 4, normalized 1.25 + 0.75 = 2, halfRoot 2, giving 2+1i.
        val normalized = hypot(real / scale, imaginary / scale) + abs(real) / scale
        val halfRoot = root * sqrt(normalized / 2.0)
        return if (real >= 0.0) {
            ComplexNumber(halfRoot, imaginary / (2.0 * halfRoot))
        } else {
            // With a negative real part the two results swap roles and the imaginary sign follows
            // the input: -3+4i yields 1+2i.
            ComplexNumber(abs(imaginary) / (2.0 * halfRoot), Math.copySign(halfRoot, imaginary))
        }
    }

    fun power(exponent: ComplexNumber): ComplexNumber {
        // Integer exponents use exponentiation by squaring
        if (exponent.imaginary == 0.0 && !exponent.real.isInfinite() && !exponent.real.isNaN() &&
            exponent.real == floor(exponent.real) && abs(exponent.real) <= Int.MAX_VALUE
        ) {
            // Whole exponents up to Int.MAX_VALUE in magnitude take this path, including 0, which
            // skips the loop and returns 1 even for a zero base.
            var remainingExponent = abs(exponent.real.toLong())
            var result = ComplexNumber(1.0)
            var factor = this
            // Each set bit multiplies the current power into result; for exponent 5 (binary 101)
            // result takes z and then z^4, and factor is squared only while bits remain.
            while (remainingExponent > 0L) {
                if (remainingExponent and 1L == 1L) {
                    result *= factor
                }
                remainingExponent = remainingExponent shr 1
                if (remainingExponent > 0L) {
                    factor *= factor
                }
            }
            // Negative whole exponents invert the positive power, so a zero base here divides by
            // zero and yields infinities or NaN.
            return if (exponent.real < 0.0) ComplexNumber(1.0) / result else result
        }
        // Zero raised to a positive non-integer real power returns 0 directly, because logarithm()
        // of zero has a real part of negative infinity.
        if (real == 0.0 && imaginary == 0.0 && exponent.imaginary == 0.0 && exponent.real > 0.0) {
            return ComplexNumber(0.0)
        }
        // All other cases compute exp(exponent * log z) on the principal branch, e.g. i^0.5 =
        // exp(0.5 * i*pi/2).
        return (exponent * logarithm()).exponential()
    }
}
