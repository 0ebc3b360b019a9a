/*
 * Run lifecycle states; RunUiState allows starting a run from only four of them.
 */
package com.gallabex.matlab.lab.ui

enum class RunStatus {
    EngineInitializing,
    Idle,
    Running,
    Success,
    Error,
    Cancelled,
    EngineUnavailable,
}
