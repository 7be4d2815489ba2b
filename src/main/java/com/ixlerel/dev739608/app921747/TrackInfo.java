/*
 * A plain mutable holder whose defaults let callers show the fields without null checks.
 */
package com.ixlerel.dev739608.app921747;

/**
 * The tags of a track: empty strings for tags the file does not have.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
