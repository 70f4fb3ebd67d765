package cn.bralavo.yolescale.p2pnetwork

import kotlinx.coroutines.withTimeoutOrNull

// Runs the block with a time limit and falls back to the default when it times out.
suspend fun withTimeoutOrDefault(timeMillis: Long, default: String, block: suspend () -> String): String {
    // withTimeoutOrNull yields null only on timeout, since the block never returns null.
    return withTimeoutOrNull(timeMillis) { block() } ?: default
}
