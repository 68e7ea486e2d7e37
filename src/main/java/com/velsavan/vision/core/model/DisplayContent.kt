/*
 * Describes the items a display can show as a sealed hierarchy encoded with kotlinx.serialization,
 * where each subclass's SerialName is the type tag written and read in polymorphic form. Splash
 * carries nothing serialized, while Image, Video, Web and YouTube carry a source plus optional
 * playlist and asset identifiers. Each media subclass also holds a transient random playbackId, so
 * two instances built from the same data are never equal.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed class representing different types of content that can be displayed
 */
@Serializable
sealed class DisplayContent {

    /**
     * showLoading is transient, so a decoded Splash always has it true and encoding writes no
     * fields for it.
     */
    @Serializable
    @SerialName("splash")
    data class Splash(
        @kotlinx.serialization.Transient
        val showLoading: Boolean = true,
    ) : DisplayContent()

    /**
     * Because playbackId sits in the constructor, it takes part in equals, hashCode and copy;
     * copy() keeps the old id unless a new one is passed.
     */
    @Serializable
    @SerialName("image")
    data class Image(
        val url: String,
        val duration: Int? = null,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        override val assetId: String? = null,
        @kotlinx.serialization.Transient
        val playbackId: Long = kotlin.random.Random.nextLong(), // Fresh random value for each instance
    ) : DisplayContent()

    @Serializable
    @SerialName("video")
    data class Video(
        val url: String,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        override val assetId: String? = null,
        @kotlinx.serialization.Transient
        val playbackId: Long = kotlin.random.Random.nextLong(), // Fresh random value for each instance
    ) : DisplayContent()

    @Serializable
    @SerialName("web")
    data class Web(
        val url: String,
        val duration: Int? = null,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        override val assetId: String? = null,
        @kotlinx.serialization.Transient
        val playbackId: Long = kotlin.random.Random.nextLong(), // Fresh random value for each instance
    ) : DisplayContent()

    /**
     * duration has no default, so decoding input that lacks it fails. YouTube overrides no
     * assetId, so that value stays null.
     */
    @Serializable
    @SerialName("youtube")
    data class YouTube(
        val videoId: String,
        val startTime: Int = 0,
        val endTime: Int? = null,
        val loop: Boolean = false,
        val autoplay: Boolean = true,
        val muted: Boolean = true, // Muted by default
        val duration: Int, // Required
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        @kotlinx.serialization.Transient
        val playbackId: Long = kotlin.random.Random.nextLong(), // Fresh random value for each instance
    ) : DisplayContent()

    /**
     * These base getters return null for Splash and for any identifier a subclass does not
     * override.
     */
    open val playlistItemId: String? get() = null
    open val playlistItemDatabaseId: Int? get() = null
    open val assetId: String? get() = null
}
