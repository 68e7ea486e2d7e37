/*
 * Pairs a playlist item with an optional transition, none by default.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.TransitionConfig

data class ActiveItem(val item: PlaylistItem, val transition: TransitionConfig? = null)
