/*
 * Singleton function object that returns a fixed log message for when a cache event cannot be
 * published.
 */
package com.velsavan.vision.client.display

object CacheEventSkippedMessage :
    () -> Any {
    override fun invoke(): Any = "Cannot publish cache event: tenant or screenId is null"
}
