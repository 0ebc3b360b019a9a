/*
 * An AnalysisWebFragment with mathMode set to true; all behavior is inherited.
 */
package com.gallabex.matlab.page2

class ProfessionalToolsFragment : AnalysisWebFragment(mathMode = true)
