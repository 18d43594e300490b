package com.ralreria.Jannine;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    /**
     * A field left unset stays null.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
