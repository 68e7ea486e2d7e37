/*
 * Groups a screen's name, public id and tenant name into one immutable value.
 */
package com.velsavan.vision.client.display

data class IdentifyInfo(val screenName: String, val screenPublicId: String, val tenantName: String)
