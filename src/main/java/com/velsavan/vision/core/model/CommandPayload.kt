package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Command payload that carries command-specific data.
 * Each command type has its own specialized payload containing only relevant fields.
 */
@Serializable
sealed class CommandPayload {
    /**
     * Content display payload - contains content type, URL, and optional duration.
     * 
     * @param contentType Type of content to display
     * @param url URL of the content
     * @param duration Optional display duration
     */
    @Serializable
    @SerialName("display")
    data class Display(
        val contentType: ContentType,
        val url: String,
        val duration: Int? = null
    ) : CommandPayload()
    
    /**
     * Playlist payload - contains a complete playlist definition.
     * 
     * @param id Playlist identifier
     * @param blocks Content blocks in the playlist
     * @param loop Whether to loop the playlist
     * @param shuffle Whether to shuffle block order
     * @param version Playlist version
     * @param overlays Overlays shown with the playlist
     */
    @Serializable
    @SerialName("playlist")
    data class Playlist(
        val id: String,
        val blocks: List<PlaylistBlock> = emptyList(),
        val loop: Boolean = true,
        val shuffle: Boolean = false,
        val version: Int = 0,
        val overlays: List<Overlay> = emptyList()
    ) : CommandPayload() {
        /**
         * Convert this payload to a Playlist model.
         */
        fun toPlaylist(): com.velsavan.vision.core.model.Playlist {
            // Overlays are not passed on: only id, blocks, loop, shuffle and version reach the
            // Playlist model, so a caller that needs the overlays must read them from this payload
            // directly.
            return com.velsavan.vision.core.model.Playlist(
                id = id,
                blocks = blocks,
                loop = loop,
                shuffle = shuffle,
                version = version
            )
        }
    }
    
    /**
     * Cache configuration payload - contains cache settings.
     * 
     * @param enabled Whether caching is enabled
     * @param maxSizeBytes Maximum cache size in bytes
     * @param maxConcurrentDownloads Maximum concurrent downloads
     * @param action Optional cache action
     * @param url Optional URL the action applies to
     */
    @Serializable
    @SerialName("cache")
    data class Cache(
        val enabled: Boolean = true,
        val maxSizeBytes: Long? = null,
        val maxConcurrentDownloads: Int = 3,
        val action: CacheAction? = null,
        val url: String? = null
    ) : CommandPayload()
    
    /**
     * Announcement payload - contains announcement/alert data.
     * 
     * @param message Alert message text
     * @param type Announcement type
     * @param durationMs Duration in milliseconds
     * @param style Optional styling information
     */
    @Serializable
    @SerialName("announcement")
    data class Announcement(
        val message: String,
        val type: AnnouncementType,
        val durationMs: Long,
        val style: OverlayStyle? = null
    ) : CommandPayload()
    
    /**
     * System command payload. Only action is required; the other fields default to null, so a
     * message that omits them still decodes. The fields with an explicit SerialName are read from
     * snake_case keys such as "upload_url" and "scheduled_at", while the rest keep their camelCase
     * property names on the wire, so both conventions are mixed in one object.
     */
    @Serializable
    @SerialName("system")
    data class System(
        val action: String,
        val duration: Int? = null,
        val screenName: String? = null,
        val screenPublicId: String? = null,
        val groupName: String? = null,
        val groupPublicId: String? = null,
        val tenantName: String? = null,
        @SerialName("upload_url") val uploadUrl: String? = null,
        @SerialName("screenshot_url") val screenshotUrl: String? = null,
        val version: String? = null,
        @SerialName("download_url") val downloadUrl: String? = null,
        val mandatory: Boolean? = null,
        @SerialName("scheduled_at") val scheduledAt: Long? = null,
        @SerialName("display_mode") val displayMode: DisplayMode? = null,
        val checksum: String? = null
    ) : CommandPayload()
    
    /**
     * Unpair payload. The reason is optional and defaults to null, so an "unpair" message with no
     * fields still decodes. As with every subclass here, the SerialName value is the class
     * discriminator used for polymorphic decoding, so renaming it changes which incoming messages
     * map to this type.
     */
    @Serializable
    @SerialName("unpair")
    data class Unpair(
        val reason: String? = null
    ) : CommandPayload()
}
