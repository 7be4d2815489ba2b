/*
 * Links one SourceResolver run to the player for one item: every result, a failure included as
 * null, reaches startShoutcastInfo, and codes -3 and -1 also store the URL in lastBadHtml.
 */
package com.ixlerel.dev739608.app921747;

final class StreamSourceCallback implements SourceResolver.Callback {
    final Audioplayer_1600267925_fd8e1986da audioplayer;
    final AudioItem audioItem;

    StreamSourceCallback(Audioplayer_1600267925_fd8e1986da audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onResult(ResolvedSource resolvedSource) {
        // Hands the resolved source and its item back to the player.
        audioplayer.startShoutcastInfo(this.audioItem, resolvedSource);
    }

    @Override
    public final void onError(String requestUrl, int statusCode) {
        // Only status codes -3 and -1 record the failing URL. Other errors leave lastBadHtml
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            audioplayer.lastBadHtml = requestUrl;
        }
    }
}
