package com.lorvenia.android

/** An API error with a status code and a message. */
class ApiException(val status: Int, message: String) : Exception(message)
