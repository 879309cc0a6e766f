/*
 * Lists the playback modes. STREAM, the only mode, has ordinal 0.
 */
package com.mivorio.dev614192.app737400;

/** How tracks are played; the ordinal travels as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
