package com.velsavan.vision.client.heartbeat

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Simple token bucket for rate limiting.
 * By default holds up to 3 tokens and regains one every 10 seconds.
 */
class TokenBucket(
    private val capacity: Int = 3,
    private val refillInterval: Duration = 10.seconds,
    private val clock: () -> Instant = { Clock.System.now() }
) {
    // Starts full, so up to capacity event heartbeats can be sent at once.
    private var tokens = capacity
    private var lastRefill = clock()
    
    /**
     * Try to consume a token.
     * @return true if token was consumed, false if rate limited
     */
    fun tryConsume(): Boolean {
        refill()
        // Refill runs first, so tokens earned since the last call count toward this one.
        return if (tokens > 0) {
            tokens--
            true
        } else {
            false
        }
    }
    
    private fun refill() {
        val now = clock()
        val elapsed = now - lastRefill
        // Counts whole intervals only; with 25 seconds elapsed and a 10-second interval, two
        // tokens are added, capped at capacity.
        val intervals = (elapsed / refillInterval).toInt()
        if (intervals > 0) {
            tokens = minOf(capacity, tokens + intervals)
            // The timestamp moves only by the whole intervals counted, so the remainder and
            // shorter gaps keep adding up.
            lastRefill += refillInterval * intervals
        }
    }
}
