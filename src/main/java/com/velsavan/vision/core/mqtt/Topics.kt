/*
 * Builds slash-separated topic strings of the form t/tenant/screens/id/kind and reads the tenant
 * and screen segments back out of them.
 */
package com.velsavan.vision.core.mqtt

object Topics {
    fun heartbeat(tenant: String, screenId: String) = "t/$tenant/screens/$screenId/heartbeat"
    fun command(tenant: String, screenId: String) = "t/$tenant/screens/$screenId/command"
    fun event(tenant: String, screenId: String) = "t/$tenant/screens/$screenId/event"
    /**
     * Broadcast and group topics put "all" or "group" where the screen id sits, so parseScreenId
     * returns that word for them.
     */
    fun broadcastCommand(tenant: String) = "t/$tenant/screens/all/command"
    fun groupCommand(tenant: String, groupId: String) = "t/$tenant/screens/group/$groupId/command"
    fun screenConfig(tenant: String, screenId: String) = "t/$tenant/screens/$screenId/config"
    fun playback(tenant: String, screenId: String) = "t/$tenant/screens/$screenId/playback"
    fun screenshotReady(tenant: String, screenId: String) = "t/$tenant/screens/$screenId/screenshot_ready"

    fun parseTenant(topic: String): String? {
        val parts = topic.split("/")
        // For "t/acme/screens/s1/event" this returns "acme"; a topic whose first segment is not
        // "t" gives null.
        return if (parts.size >= 2 && parts[0] == "t") parts[1] else null
    }

    fun parseScreenId(topic: String): String? {
        val parts = topic.split("/")
        return if (parts.size >= 4 && parts[2] == "screens") parts[3] else null
    }
}
