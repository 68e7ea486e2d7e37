/*
 * Receives each decoded config's group id, which may be null.
 */
package com.velsavan.vision.client.config

interface GroupSubscriptionUpdater {
    suspend fun updateGroupSubscription(groupId: String?)
}
