package com.ixlerel.dev739608.app921747;

final class Audioplayer$16 implements SourceResolver.SrcError {
    final Audioplayer audioplayer;
    final AudioItem audioItem;

    Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onResult(ResolvedSource resolvedSource) {
        // Hands the resolved source and its item back to the player.
        Audioplayer.access$3300(this.audioplayer, this.audioItem, resolvedSource);
    }

    @Override
    public final void onError(String requestUrl, int statusCode) {
        // Only status codes -3 and -1 record the failing URL. Other errors leave failedRequestUrl
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            audioplayer.failedRequestUrl = requestUrl;
        }
    }
}
