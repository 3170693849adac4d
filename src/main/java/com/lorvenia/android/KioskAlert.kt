/*
 * Holds an alert id and the queue number, which may be null.
 */
package com.lorvenia.android

data class KioskAlert(val id: String, val queueNumber: String?)
