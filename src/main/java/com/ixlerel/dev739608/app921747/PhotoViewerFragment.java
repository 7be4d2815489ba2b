/*
 * Shows one photo with its title and caption. Values come from the arguments bundle, and the
 * ThumbnailLoader is attached to the instance directly. The photo is loaded through that loader
 * and registered for the activity's context menu. Caption visibility is kept in a field, saved in
 * the instance state and can be switched with or without a fade.
 */
package com.ixlerel.dev739608.app921747;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, its title and its caption. Long-pressing the photo opens
 * the viewer's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private ThumbnailLoader loader;
    private TextView captionView;
    private boolean captionVisible;

    /**
     * Puts the displayed values in the arguments so they survive re-creation of the fragment.
     */
    public static PhotoViewerFragment newInstance(String path, String title, String caption,
                                                  boolean captionVisible, ThumbnailLoader loader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("title", title);
        args.putString("caption", caption);
        args.putBoolean("captionVisible", captionVisible);
        fragment.setArguments(args);
        // The loader is held only in a field and not in the bundle, so a re-created fragment has
        // none and onCreateView fetches the shared instance.
        fragment.loader = loader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        String path = args.getString("path");
        ImageView photo = view.findViewById(R.id.photo);
        if (loader == null) {
            loader = ThumbnailLoader.getInstance(getActivity());
        }
        // The tag holds the path while the image is still pending. A drawable handed back at once
        // is set straight away and the tag is cleared.
        photo.setTag(path);
        BitmapDrawable drawable = loader.load(path, new ThumbnailRequest(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
        // Registers on the activity, so the long-press menu is built and handled there and not in
        // this fragment.
        getActivity().registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString("title"));
        captionView = view.findViewById(R.id.photo_caption);
        captionView.setText(args.getString("caption"));
        // A saved state wins over the arguments, so a caption the user hid stays hidden after
        // rotation. No animation is used while the view is being created.
        setCaptionVisible(savedInstanceState != null
                ? savedInstanceState.getBoolean("captionVisible") : args.getBoolean("captionVisible"), false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current flag, not the argument, so the latest choice is restored.
        outState.putBoolean("captionVisible", captionVisible);
    }

    /**
     * Stores the flag first. Before the view exists, that is all it does, and onCreateView applies
     * the flag later.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        captionVisible = visible;
        if (captionView == null) {
            return;
        }
        // Stops any running fade so two fades never fight over the alpha.
        captionView.animate().cancel();
        if (animate) {
            // The view is made visible and starts from the opposite alpha, so fading out starts at
            // full opacity and fading in starts at zero.
            captionView.setVisibility(View.VISIBLE);
            captionView.setAlpha(visible ? 0f : 1f);
            captionView.animate().alpha(visible ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reads the field rather than the argument, so if the flag changed during the
                    // fade, the final visibility follows the latest request.
                    captionView.setVisibility(captionVisible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Resets alpha because an earlier cancelled fade may have left the view partly
            // transparent.
            captionView.setAlpha(1f);
            captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
