/*
 * A single-value enum naming streaming as the player's way of getting tracks.
 */
package com.mivorio.dev27966.app213458;

/** How the player gets a track: it streams it from its address. */
public enum PlayerType {
    STREAM
}
