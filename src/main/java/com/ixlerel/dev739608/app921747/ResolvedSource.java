/*
 * An immutable result filled by SourceResolver: the URL first asked for, the audio URL reached
 * after any playlist hops, and the media type without its parameters.
 */
package com.ixlerel.dev739608.app921747;

/**
 * What a stream's URL leads to: the URL of the audio stream itself, after any playlist file (PLS or
 * M3U) it named.
 */
public class ResolvedSource {
    public final String requestUrl;
    public final String streamUrl;
    public final String contentType;

    public ResolvedSource(String requestUrl, String streamUrl, String contentType) {
        this.requestUrl = requestUrl;
        this.streamUrl = streamUrl;
        this.contentType = contentType;
    }
}
