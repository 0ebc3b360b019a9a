/*
 * An AnalysisWebFragment with mathMode set to false; everything else is inherited.
 */
package com.gallabex.matlab.page2

class DashboardFragment : AnalysisWebFragment(mathMode = false)
