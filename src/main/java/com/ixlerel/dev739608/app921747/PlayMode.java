/*
 * Two play modes: play from the URI, or from the cache after downloading.
 */
package com.ixlerel.dev739608.app921747;

/**
 * How a track is played by default: streamed from its URI, or downloaded into the audio cache
 * first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
