package com.obnomex.audio.content.playliststorage;

import java.util.List;

/**
 * Keeps the user's play queue (a list of guids) per parent id, so a queue built for an issue
 * comes back when that audio is played again.
 */
public interface PlaylistStorage {

    /**
     * The stored guids of the parent, in queue order; empty when nothing is stored.
     */
    List<String> getPlaylist(int parentId);

    /**
     * Called when the player's playlist was cleared.
     */
    void onPlaylistReset();

    void savePlaylist(int parentId, List<String> playlist);

    /**
     * True when the stored playlist of the parent has not been loaded since the last reset or
     * since another parent was loaded.
     */
    boolean shouldLoadPlaylistFor(int parentId);
}
