package com.gallabex.matlab.lab.engine

internal object ModFunction : (Double, Double) -> Double {
    override fun invoke(a: Double, n: Double): Double {
        if (n == 0.0) return a // MATLAB convention: mod(x,0) == x
        // Kotlin % truncates toward zero, so this remainder carries the sign of a.
        var remainder = a % n
        // Follow the sign of n (MATLAB semantics: mod(-1,3)==2, mod(1,-3)==-2).
        if (remainder != 0.0 && ((remainder < 0.0) != (n < 0.0))) {
            remainder += n
        }
        return remainder
    }
}
