package com.lorvenia.android

/** What the server hands back when a pairing code is redeemed. */
data class PairResult(val token: String, val agentId: String, val storeId: String, val storeName: String)
