/*
 * Computes discrete Fourier transforms and the fftshift/ifftshift rotations on numeric matrices,
 * one call per instance. evaluate sends the shift names to shifted. Every other name checks its
 * arguments, picks a dimension and a length, and enforces size and work limits. It then copies
 * each lane (column or row) into scratch arrays, runs transform on it and writes the results back.
 * transform uses radix2 when the length is a power of two, otherwise bluestein, which itself uses
 * radix2 convolutions. Every error goes through fail, which tags it with the call's line and
 * column.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

internal class FourierCall(
    private val name: String,
    private val args: List<MatlabValue>,
    private val line: Int,
    private val column: Int,
) {
    fun evaluate(): NumericMatrix {
        val shift = name == "fftshift" || name == "ifftshift"
        // Shift calls take one or two arguments and transforms take one to three, so for example
        // fftshift(x, 1, 2) is rejected.
        if (args.size !in 1..if (shift) 2 else 3) fail("$name 的参数数量不正确")
        val x = numeric(0)
        if (shift) {
            // Without a dimension argument, both dimensions are rotated, rows first and then
            // columns.
            val dims = if (args.size == 2) listOf(integer(1, 1, 2)) else listOf(1, 2)
            var shifted = x
            dims.forEach { shifted = this.shifted(shifted, it, name == "ifftshift") }
            return shifted
        }
        // An explicit third argument wins; otherwise a single-row input (including 1x1) transforms
        // along dimension 2 and everything else along dimension 1.
        val dimension = when {
            args.size == 3 -> integer(2, 1, 2)
            x.rows == 1 -> 2
            else -> 1
        }
        val sourceLength = if (dimension == 1) x.rows else x.columns
        val length = when {
            args.size < 2 -> sourceLength
            // A non-empty length argument must be a whole number in 0..MAX_FFT_LENGTH; an empty
            // one must still be real but keeps the source length.
            numeric(1).data.isNotEmpty() -> integer(1, 0, MAX_FFT_LENGTH)
            else -> numeric(1).requireReal(line, column, name).let { sourceLength }
        }
        // integer already caps an explicit length, so this only trips when the length is taken
        // from the input size.
        if (length > MAX_FFT_LENGTH) throw MatlabExecutionException.resource(
            "FFT 单个变换最多支持 $MAX_FFT_LENGTH 个采样点",
            "FFT length limit exceeded",
            line,
            column,
        )
        // A lane is one independent 1-D transform, e.g. a 3x4 input along dimension 1 with length
        // 8 gives 4 lanes and an 8x4 result.
        val lanes = if (dimension == 1) x.columns else x.rows
        val rows = if (dimension == 1) length else x.rows
        val columns = if (dimension == 2) length else x.columns
        // The Long product avoids Int overflow before comparing against the element cap.
        if (rows.toLong() * columns > 1_000_000L) throw MatlabExecutionException.resource(
            "FFT 结果超过安全矩阵规模", "FFT result exceeds element limit", line, column,
        )
        // When imaginary is null the safe call yields null, and null == true is false, so purely
        // real input passes.
        if (x.data.any { !it.isFinite() } || x.imaginary?.any { !it.isFinite() } == true) {
            fail("FFT 目前要求有限数值输入，请先处理 NaN 和 Inf")
        }
        // Zero and powers of two are used directly; for example length 6 becomes
        // nextPowerOfTwo(11) = 16 for the chirp convolution.
        val workingLength = if (length == 0 || (length and (length - 1)) == 0) length
        else nextPowerOfTwo(length * 2 - 1)
        // Non-power-of-two lengths go through Bluestein, which costs about three transforms.
        val base = when {
            workingLength <= 1 -> 0L
            workingLength == length -> 1L
            else -> 3L
        } * workingLength * Integer.numberOfTrailingZeros(workingLength)
        checkNumericWork(base * 6L * lanes, line, column)
        val result = DoubleArray(rows * columns)
        val resultImaginary = DoubleArray(rows * columns)
        // Empty outputs come back as zero-filled arrays without running any transform.
        if (length == 0 || lanes == 0) return NumericMatrix(rows, columns, result, imaginary = resultImaginary)
        for (lane in 0 until lanes) {
            val real = DoubleArray(length)
            val imaginary = DoubleArray(length)
            // Copying min(length, sourceLength) samples truncates when length is shorter and
            // zero-pads when longer, since new arrays start at zero.
            for (sampleIndex in 0 until minOf(length, sourceLength)) {
                // Data is row-major: in a 3x4 input along dimension 1, sample 2 of lane 1 sits at
                // 2 * 4 + 1 = 9.
                val sourceIndex = if (dimension == 1) sampleIndex * x.columns + lane
                else lane * x.columns + sampleIndex
                real[sampleIndex] = x.data[sourceIndex]
                imaginary[sampleIndex] = x.imaginaryAt(sourceIndex)
            }
            transform(real, imaginary, name == "ifft")
            for (sampleIndex in 0 until length) {
                val resultIndex = if (dimension == 1) sampleIndex * columns + lane
                else lane * columns + sampleIndex
                result[resultIndex] = real[sampleIndex]
                resultImaginary[resultIndex] = imaginary[sampleIndex]
            }
        }
        return NumericMatrix(rows, columns, result, imaginary = resultImaginary)
    }

    private fun transform(real: DoubleArray, imaginary: DoubleArray, inverse: Boolean) {
        // The inverse is computed as the conjugate of the forward transform of the conjugate,
        // divided by n.
        if (inverse) for (index in imaginary.indices) imaginary[index] = -imaginary[index]
        if ((real.size and (real.size - 1)) == 0) radix2(real, imaginary, false)
        else bluestein(real, imaginary)
        if (inverse) for (index in real.indices) {
            real[index] /= real.size
            imaginary[index] = -imaginary[index] / real.size
        }
    }

    // Chirp-z transform for lengths that are not a power of two.
    private fun bluestein(real: DoubleArray, imaginary: DoubleArray) {
        // The forward DFT is rewritten with the chirp exp(i*pi*k^2/n) so that it becomes a
        // circular convolution of power-of-two size.
        val n = real.size
        // A size of at least 2n - 1 keeps the linear convolution from overlapping itself when it
        // wraps.
        val convolutionSize = nextPowerOfTwo(n * 2 - 1)
        val leftReal = DoubleArray(convolutionSize)
        val leftImaginary = DoubleArray(convolutionSize)
        val rightReal = DoubleArray(convolutionSize)
        val rightImaginary = DoubleArray(convolutionSize)
        val chirpReal = DoubleArray(n)
        val chirpImaginary = DoubleArray(n)
        for (index in 0 until n) {
            // k^2 is reduced mod 2n in Long arithmetic so the angle stays small and 65535^2 cannot
            // overflow, e.g. n = 3, k = 5 gives 25 mod 6 = 1.
            val sample = ((index.toLong() * index) % (2L * n)).toDouble()
            val angle = Math.PI * sample / n
            val cosine = cos(angle)
            val sine = sin(angle)
            chirpReal[index] = cosine
            chirpImaginary[index] = sine
            // Multiplies the input by the conjugate chirp exp(-i*pi*k^2/n).
            leftReal[index] = real[index] * cosine + imaginary[index] * sine
            leftImaginary[index] = imaginary[index] * cosine - real[index] * sine
            rightReal[index] = cosine
            rightImaginary[index] = sine
            // The kernel is mirrored at convolutionSize - k so the circular convolution also sees
            // the negative offsets.
            if (index != 0) {
                rightReal[convolutionSize - index] = cosine
                rightImaginary[convolutionSize - index] = sine
            }
        }
        radix2(leftReal, leftImaginary, false)
        radix2(rightReal, rightImaginary, false)
        for (index in 0 until convolutionSize) {
            val aReal = leftReal[index]; val aImaginary = leftImaginary[index]
            val bReal = rightReal[index]; val bImaginary = rightImaginary[index]
            leftReal[index] = aReal * bReal - aImaginary * bImaginary
            leftImaginary[index] = aReal * bImaginary + aImaginary * bReal
        }
        // The inverse radix2 divides by convolutionSize, which completes the convolution.
        radix2(leftReal, leftImaginary, true)
        for (index in 0 until n) {
            // Multiplies by the conjugate chirp again to finish each DFT output.
            real[index] = leftReal[index] * chirpReal[index] + leftImaginary[index] * chirpImaginary[index]
            imaginary[index] = leftImaginary[index] * chirpReal[index] - leftReal[index] * chirpImaginary[index]
        }
    }

    /**
     * In-place iterative Cooley-Tukey; n must be a power of two, and n = 1 is left unchanged.
     */
    private fun radix2(real: DoubleArray, imaginary: DoubleArray, inverse: Boolean) {
        val n = real.size
        var reversed = 0
        for (index in 1 until n) {
            var bit = n shr 1
            // Increments reversed as a bit-reversed counter, e.g. for n = 8, index 1 pairs with 4;
            // swapping only when index < reversed exchanges each pair once.
            while ((reversed and bit) != 0) { reversed = reversed xor bit; bit = bit shr 1 }
            reversed = reversed xor bit
            if (index < reversed) {
                real[index] = real[reversed].also { real[reversed] = real[index] }
                imaginary[index] = imaginary[reversed].also { imaginary[reversed] = imaginary[index] }
            }
        }
        var length = 2
        while (length <= n) {
            // A negative exponent gives the forward transform and a positive one the inverse.
            val angle = (if (inverse) 2.0 else -2.0) * Math.PI / length
            val rootReal = cos(angle); val rootImaginary = sin(angle)
            for (offset in 0 until n step length) {
                // The twiddle is advanced by repeated multiplication by the root rather than by
                // calling cos and sin at each step.
                var twiddleReal = 1.0; var twiddleImaginary = 0.0
                for (half in 0 until length / 2) {
                    val leftIndex = offset + half; val rightIndex = leftIndex + length / 2
                    // The twiddled right value is computed before either slot is overwritten,
                    // because both outputs of the butterfly need it.
                    val rightReal = real[rightIndex] * twiddleReal -
                        imaginary[rightIndex] * twiddleImaginary
                    val rightImaginary = real[rightIndex] * twiddleImaginary +
                        imaginary[rightIndex] * twiddleReal
                    real[rightIndex] = real[leftIndex] - rightReal
                    imaginary[rightIndex] = imaginary[leftIndex] - rightImaginary
                    real[leftIndex] += rightReal
                    imaginary[leftIndex] += rightImaginary
                    val nextReal = twiddleReal * rootReal - twiddleImaginary * rootImaginary
                    twiddleImaginary = twiddleReal * rootImaginary + twiddleImaginary * rootReal
                    twiddleReal = nextReal
                }
            }
            length *= 2
        }
        // This scaling is used only by bluestein; transform passes false here and does its own
        // division.
        if (inverse) for (index in real.indices) {
            real[index] /= n
            imaginary[index] /= n
        }
    }

    private fun shifted(x: NumericMatrix, dimension: Int, inverse: Boolean): NumericMatrix {
        val source = if (dimension == 1) x.rows else x.columns
        // fftshift rotates by ceil(n/2) and ifftshift by floor(n/2): with n = 5, [a b c d e]
        // becomes [d e a b c] or [c d e a b].
        val amount = if (inverse) source / 2 else (source + 1) / 2
        fun source(index: Int): Int {
            val row = index / x.columns; val column = index % x.columns
            return if (dimension == 1) ((row + amount) % source) * x.columns + column
            else row * x.columns + (column + amount) % source
        }
        return x.copy(
            data = DoubleArray(x.data.size) { x.data[source(it)] },
            imaginary = x.imaginary?.let { imaginary ->
                DoubleArray(imaginary.size) { imaginary[source(it)] }
            },
        )
    }

    private fun numeric(index: Int): NumericMatrix =
        args.getOrNull(index)?.requireNumeric(line, column, name) ?: fail("$name 缺少参数")

    /**
     * Accepts only a finite, whole, real scalar within min..max; anything else fails, naming the
     * argument by its 1-based position.
     */
    private fun integer(index: Int, min: Int, max: Int): Int {
        val values = numeric(index).requireReal(line, column, name)
        if (values.isScalar) {
            val value = values.scalar()
            if (value.isFinite() && value == floor(value) &&
                value >= min && value <= max
            ) return value.toInt()
        }
        fail("$name 的第 ${index + 1} 个参数须为 $min 至 $max 的整数")
    }

    /**
     * Returns the smallest power of two that is at least value, and 1 for any value up to 1.
     */
    private fun nextPowerOfTwo(value: Int): Int {
        var result = 1
        while (result < value) result *= 2
        return result
    }

    /**
     * Returning Nothing lets callers use fail inside expressions such as an elvis fallback.
     */
    private fun fail(message: String): Nothing =
        throw MatlabExecutionException.runtime(message, "$name: $message", line, column)

    companion object {
        const val MAX_FFT_LENGTH = 65_536
    }
}
