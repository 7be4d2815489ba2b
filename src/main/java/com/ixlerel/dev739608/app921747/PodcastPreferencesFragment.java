/*
 * Builds the settings screen in code, with no XML: one ListPreference stored under
 * DEFAULT_PLAY_MODE whose shown entries and stored values are both the PlayMode constant names,
 * with STREAM as the default.
 */
package com.ixlerel.dev739608.app921747;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * One list preference, DEFAULT_PLAY_MODE, offering the names of PlayMode.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
        PlayMode[] modes = PlayMode.values();
        String[] names = new String[modes.length];
        // The stored text comes from name(), so PlayMode.valueOf can turn a saved value back into
        // its constant.
        for (int i = 0; i < modes.length; i++) {
            names[i] = modes[i].name();
        }
        ListPreference playMode = new ListPreference(getContext());
        playMode.setKey("DEFAULT_PLAY_MODE");
        playMode.setTitle(R.string.default_play_mode);
        playMode.setDialogTitle(R.string.default_play_mode);
        playMode.setEntries(names);
        playMode.setEntryValues(names);
        playMode.setDefaultValue(PlayMode.STREAM.name());
        // The "%s" summary makes the preference show the label of the chosen entry.
        playMode.setSummary("%s");
        screen.addPreference(playMode);
        setPreferenceScreen(screen);
    }
}
