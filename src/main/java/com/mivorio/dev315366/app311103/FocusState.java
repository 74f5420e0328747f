/*
 * Tracks the audio focus level. Which constant is current decides whether playback is at full
 * volume or low volume.
 */
package com.mivorio.dev315366.app311103;

/**
 * Whether the service holds audio focus: Focused plays at full volume, NoFocusCanDuck at a low
 * volume, NoFocusNoDuck is the state before focus is granted or after it is lost.
 */
enum FocusState {
    NoFocusNoDuck, NoFocusCanDuck, Focused
}
