package com.obnomex.munchenmerkur.audio;

import android.content.Intent;

import com.obnomex.audio.gui.FullPlayerActivity;
import com.obnomex.audio.gui.MiniPlayerFragment;

/**
 * The app's mini player (in the layouts of MainActivity and the reader): opens the full player, or
 * the full player with the playlist.
 */
public class MMMiniPlayerFragment extends MiniPlayerFragment {

    @Override
    public void openFullScreenPlayer() {
        startActivity(new Intent(getActivity(), MMFullPlayerActivity.class));
    }

    @Override
    public void openPlaylist() {
        Intent intent = new Intent(getActivity(), MMFullPlayerActivity.class);
        intent.putExtra(FullPlayerActivity.EXTRA_SHOW_PLAYLIST, true);
        startActivity(intent);
    }
}
