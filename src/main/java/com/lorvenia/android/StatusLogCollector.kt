/*
 * Launches two coroutines in the given scope: one re-renders the activity on each status emission,
 * the other shows the log newest first, or a dash when empty.
 */
package com.lorvenia.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StatusLogCollector(private val activity: StationActivity) {
    fun launchIn(scope: CoroutineScope) {
        scope.launch { StationMonitor.status.collect { activity.render() } }
        scope.launch {
            StationMonitor.log.collect { lines ->
                activity.logText.text =
                    if (lines.isEmpty()) "—" else lines.asReversed().joinToString("\n")
            }
        }
    }
}
