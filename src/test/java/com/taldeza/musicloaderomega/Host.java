/*
 * Gives the tests steps built from one another. launch opens the manifest's launcher, and open
 * presses a start-screen button and builds the list screen from the intent it fired. search is
 * split into startSearch and finishSearch, so a test can look at the screen before the sites
 * answer. waitFor lets real time pass for background threads, while idleFor only moves the main
 * looper's clock. Results pass between steps through MusicLoaderApplication's static fields.
 */
package com.taldeza.musicloaderomega;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldeza.musicloaderomega.activities.SongListActivity;
import com.taldeza.musicloaderomega.model.Song;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import sites.StandInSites;

/**
 * The host's side of the tests: it starts the stand-in sites (stubs/server) once per JVM, on the
 * port that the JVM's HTTP proxy settings name, runs the main looper while background work goes
 * on, and drives the app's screens as a user does.
 */
public final class Host {
    /** The time SongListActivity takes to show new results: a 2 s delay, then a 1 s fade. */
    public static final long LIST_SHOWN_MILLIS = 3500;

    private Host() {
    }

    public static void startSites() throws IOException {
        // A JVM-wide system property, not a static field, marks the start, so a test class that
        // loads Host again does not bind the same port twice. http.proxyPort must hold a number;
        // otherwise getInteger gives null and unboxing it throws.
        if (System.getProperty("sites.started") == null) {
            StandInSites.start(Integer.getInteger("http.proxyPort"));
            System.setProperty("sites.started", "true");
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper, so work posted from background threads runs, then
        // sleeps 20 ms. If the check is still false on round 1002, after 1001 sleeps (about 20 s),
        // it throws.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void idleFor(long millis) {
        // Moves the paused looper's clock and runs whatever falls due, with no real sleep, so
        // background threads gain no time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the manifest's launcher activity, as the device's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest and its component names the class, so this
        // follows whatever activity the manifest marks as launcher; setup takes it to a resumed,
        // visible state.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Presses a button of the start screen and opens the list screen that it starts. */
    public static SongListActivity open(Activity start, int buttonId) {
        start.findViewById(buttonId).performClick();
        // getNextStartedActivity takes the intent the click fired, and the list screen is built
        // from that same intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SongListActivity.class, next).setup().get();
    }

    /**
     * Types the query on the start screen and presses search. The search's background work is
     * held until the list screen is open, the order that a device gives, where the sites answer
     * long after the next screen opens.
     */
    public static SongListActivity startSearch(String query, List<Runnable> held) throws Exception {
        Activity start = launch();
        ((EditText) start.findViewById(R.id.activity_main_query)).setText(query);
        // While this executor is set, each AsyncTask's work is queued in held instead of run.
        // finally restores the default even if opening fails, so later code runs tasks normally.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            return open(start, R.id.activity_main_search);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /** Lets the held search run and waits until the list screen shows its results. */
    public static void finishSearch(List<Runnable> held) throws InterruptedException {
        for (Runnable task : held) {
            // The held tasks go to the real thread pool, so they run alongside this thread's
            // looper idling in waitFor.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        waitFor(() -> !MusicLoaderApplication.searching);
        idleFor(LIST_SHOWN_MILLIS);
    }

    public static SongListActivity search(String query) throws Exception {
        List<Runnable> held = new ArrayList<>();
        SongListActivity list = startSearch(query, held);
        finishSearch(held);
        return list;
    }

    public static SongListActivity top50() throws Exception {
        SongListActivity list = open(launch(), R.id.activity_main_top50);
        // Nothing is held here, and a chart that comes back empty leaves this wait to time out.
        waitFor(() -> !MusicLoaderApplication._songList.getSongList().isEmpty());
        idleFor(LIST_SHOWN_MILLIS);
        return list;
    }

    /** Opens the list screen on these songs, as a finished search leaves them. */
    public static SongListActivity list(Song... songs) {
        MusicLoaderApplication._songList.setList(Arrays.asList(songs));
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();
        idleFor(1000);
        return list;
    }

    public static View row(SongListActivity list, int position) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.activity_song_list_recyclerview);
        // getChildAt counts laid-out child views, which match the song's position only while the
        // list is unscrolled; a position past the laid-out rows gives null.
        return rows.getChildAt(position);
    }

    public static List<String> titles(SongListActivity list) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.activity_song_list_recyclerview);
        List<String> titles = new ArrayList<>();
        // Only rows laid out on screen are read, so a list longer than the screen gives fewer
        // titles than songs.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.layout_list_item_song_title_view)).getText().toString());
        }
        return titles;
    }
}
