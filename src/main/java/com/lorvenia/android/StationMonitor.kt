/*
 * Holds shared station state as flows: a status with state, text and printed and failed counters,
 * plus a timestamped log that keeps only the newest 300 lines.
 */
package com.lorvenia.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object StationMonitor {
    private const val MAX_LOG = 300
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    val status = MutableStateFlow(StationStatus())
    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    /**
     * Writes only when the state or the text differs, so an identical call emits nothing new.
     */
    fun set(state: StationState, text: String) {
        val current = status.value
        if (current.state != state || current.text != text) {
            status.value = current.copy(state = state, text = text)
        }
    }

    fun count(ok: Boolean) {
        val current = status.value
        if (ok) {
            status.value = current.copy(printed = current.printed + 1)
        } else {
            status.value = current.copy(failed = current.failed + 1)
        }
    }

    fun add(line: String) {
        // Each entry starts with the local time as HH:mm:ss, then two spaces.
        val entry = timeFormat.format(Date()) + "  " + line
        val next = _log.value + entry
        // With 300 entries, adding one gives 301, and takeLast keeps the newest 300, dropping the
        // oldest.
        _log.value = if (next.size > MAX_LOG) next.takeLast(MAX_LOG) else next
    }

    fun clearLog() {
        _log.value = emptyList()
    }
}
