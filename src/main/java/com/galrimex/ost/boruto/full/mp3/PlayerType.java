package com.galrimex.ost.boruto.full.mp3;

/**
 * How AudioService plays a playlist; the ordinal is the PLAYER_TYPE int of its intents.
 */
public enum PlayerType {
    /**
     * This is the only constant, so its ordinal is 0. Reordering or inserting constants changes
     * the ints that intents carry.
     */
    STREAM
}
