/*
 * Builds a log message naming a published cache event's type and topic. As a function object, it
 * formats the string only when invoked.
 */
package com.velsavan.vision.client.display

class CacheEventPublishedMessage(
    private val eventType: String,
    private val topic: String,
) : () -> Any {
    override fun invoke(): Any = "Published cache event: type=$eventType topic=$topic"
}
