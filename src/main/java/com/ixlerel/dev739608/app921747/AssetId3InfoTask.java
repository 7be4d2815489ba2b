/*
 * Opens the first asset descriptor as a stream, hands the stream to Id3InfoTask.read, and delivers
 * the resulting tags to the listener when the task finishes. On an I/O failure the listener gets
 * null.
 */
package com.ixlerel.dev739608.app921747;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tags of a track packaged in the app's assets, given as its descriptor.
 */
public class AssetId3InfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetId3InfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // try-with-resources closes both the stream and the descriptor, so the caller gives up the
        // descriptor; any arguments after the first are ignored.
        try (AssetFileDescriptor afd = descriptors[0]; InputStream in = afd.createInputStream()) {
            return Id3InfoTask.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
