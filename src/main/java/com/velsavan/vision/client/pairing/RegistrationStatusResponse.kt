/*
 * Serializable holder for a single registered flag read from JSON.
 */
package com.velsavan.vision.client.pairing

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationStatusResponse(val registered: Boolean)
