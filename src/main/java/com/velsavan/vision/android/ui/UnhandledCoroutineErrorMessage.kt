/*
 * Invoking the object like a function returns one fixed message string.
 */
package com.velsavan.vision.android.ui

private object UnhandledCoroutineErrorMessage {
    operator fun invoke(): String = "Unhandled coroutine exception"
}
