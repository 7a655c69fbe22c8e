/*
 * Android Application subclass that creates the shared RestClient and SongList when the process
 * starts. It exposes them, the searching flag and itself through static fields that activities and
 * Config read.
 */
package com.taldeza.musicloaderomega;

import android.app.Application;
import android.content.Context;

import com.taldeza.musicloaderomega.repository.SongList;
import com.taldeza.musicloaderomega.rest.RestClient;

public class MusicLoaderApplication extends Application {
    public static boolean searching = false;

    public static RestClient _restClient;
    public static SongList _songList;
    private static MusicLoaderApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        _restClient = new RestClient(this);
        _songList = new SongList();

        // The instance is stored after both constructors run, so getInstance and getContext still
        // return null while those constructors execute.
        instance = this;
    }

    public static MusicLoaderApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

}
