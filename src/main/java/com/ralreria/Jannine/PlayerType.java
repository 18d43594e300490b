package com.ralreria.Jannine;

/**
 * How the screens play audio: streamed by AudioService.
 */
public enum PlayerType {
    /**
     * The only value, so every screen plays this way.
     */
    STREAM
}
