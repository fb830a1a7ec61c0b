package com.obnomex.audio.content.playliststorage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each parent id gets its own preferences file. Each key is a playlist entry and its Integer value
 * is that entry's position.
 */
public class SharedPreferencesPlaylistStorage implements PlaylistStorage {
    private final Context mContext;
    private Integer lastParentId;

    public SharedPreferencesPlaylistStorage(Context context) {
        mContext = context;
    }

    @Override
    public List<String> getPlaylist(int parentId) {
        List<String> list = new ArrayList<>();
        Map<String, ?> all = getSharedPreferences(parentId).getAll();
        // The list is sized to the number of entries, then each key is placed at its stored index,
        // growing the list when that index lies beyond its end.
        // Slots that get no key, for example from non-Integer values, stay "".
        for (int i = 0; i < all.size(); i++) {
            list.add("");
        }
        for (Map.Entry<String, ?> entry : all.entrySet()){
            if (entry.getValue() instanceof Integer) {
                int index = (Integer) entry.getValue();
                while (list.size() <= index) {
                    list.add("");
                }
                list.set(index, entry.getKey());
            }
        }
        lastParentId = parentId;
        return list;
    }

    @Override
    public void onPlaylistReset() {
        lastParentId = null;
    }

    @Override
    public void savePlaylist(int parentId, List<String> playlist) {
        SharedPreferences sharedPreferences = getSharedPreferences(parentId);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Cleared first so that entries dropped from the playlist do not survive. If an entry
        // appears twice, it keeps only its last index.
        edit.clear();
        for (int i = 0; i < playlist.size(); i++) {
            edit.putInt(playlist.get(i), i);
        }
        edit.apply();
    }

    @Override
    public boolean shouldLoadPlaylistFor(int parentId) {
        // lastParentId is unboxed here, so values are compared. A load is needed after a reset or
        // for a different parent.
        return lastParentId == null || lastParentId != parentId;
    }

    private SharedPreferences getSharedPreferences(int parentId) {
        return mContext.getSharedPreferences("playlistStorageSpBased_" + parentId, Context.MODE_PRIVATE);
    }
}
