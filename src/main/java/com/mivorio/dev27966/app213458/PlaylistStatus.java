/*
 * Steps of a playlist manager in three phases (loading, expanding and saving), each with an
 * in-progress value and its outcomes, beside UNKNOWN.
 */
package com.mivorio.dev27966.app213458;

/**
 * What a playlist manager is doing or last did. The managers keep the name in their preferences
 * and send it as their STATUS extra, and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
