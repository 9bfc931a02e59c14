package com.galrimex.ost.boruto.full.mp3;

/**
 * State of a playlist manager. The managers store it by name in their shared preferences and send
 * it by name in their broadcasts, so the spelling of each value is part of the contract.
 */
public enum PlaylistStatus {
    /**
     * Renaming a value breaks name lookup of states already stored or broadcast.
     */
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    ERROR_SAVING,
    SAVED
}
