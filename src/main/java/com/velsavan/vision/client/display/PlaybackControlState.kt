/*
 * Lists the four playback states: playing, paused, stopped or idle.
 */
package com.velsavan.vision.client.display

enum class PlaybackControlState { PLAYING, PAUSED, STOPPED, IDLE }
