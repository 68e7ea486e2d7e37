/*
 * Evaluates a message lambda to text, turning any thrown Exception into an error string.
 */
package io.github.oshai.kotlinlogging.internal

internal fun (() -> Any?).toStringSafe(): String = try { "${invoke()}"
} catch (e: Exception) {
  DefaultErrorMessageProducer.getErrorLog(e)
}
