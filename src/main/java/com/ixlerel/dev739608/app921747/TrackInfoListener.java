/*
 * A callback for tag reads; every implementation must accept null.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Told the tags an ID3 task read, or null when the track could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
