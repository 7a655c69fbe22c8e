/*
 * Keeps one shared, mutable list of songs and tells the single registered listener each time the
 * whole list is replaced.
 */
package com.taldeza.musicloaderomega.repository;

import android.util.Log;

import com.taldeza.musicloaderomega.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongList {
    private static final String TAG = "SongList";

    private final List<Song> _songList = new ArrayList<>();
    private Listener _listener;
    public interface Listener {
        void onUpdate();
    }
    public void setListener(Listener listener) {
        this._listener = listener;
    }

    public List<Song> getSongList() {
        return _songList;
    }

    public void setList(List<Song> list) {
        Log.d(TAG, "setList() called with: songList = [" + list + "]");
        // The list is refilled in place, so anyone holding the reference from getSongList sees the
        // new songs.
        _songList.clear();
        for (Song song: list) {
            _songList.add(song);
        }
        if (_listener != null) {
            _listener.onUpdate();
        }
    }

}
