/*
 * Checks the player dialog that a tap on a list row opens: its title, the blurred backdrop, link
 * resolution, seeking, pausing and failure handling. ShadowMediaPlayer replaces the device's
 * player, and setUp records every MediaPlayer the app makes. play() registers media info only for
 * the link the app should resolve to, then presses play and checks that this link became the data
 * source.
 */
package com.taldeza.musicloaderomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldeza.musicloaderomega.activities.SongListActivity;
import com.taldeza.musicloaderomega.dialog.PlayerDialog;
import com.taldeza.musicloaderomega.model.Song;
import com.taldeza.musicloaderomega.rest.BlurBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** Every media player that the app makes, newest last. */
    private final List<MediaPlayer> _players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.startSites();
        // Each test gets a new instance and so an empty list; the listener sees players made
        // anywhere in the app.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(player));
    }

    private static PlayerDialog tap(SongListActivity list, int position) {
        Host.row(list, position).performClick();
        // Running pending main-looper work lets the dialog show; the result is whatever dialog was
        // shown last, cast to PlayerDialog.
        Host.idleFor(0);
        return (PlayerDialog) ShadowDialog.getLatestDialog();
    }

    private MediaPlayer player() {
        // Throws IndexOutOfBoundsException until the app has made a player.
        return _players.get(_players.size() - 1);
    }

    /** The device plays the resolved link: the host's media player is told of it, 3 s long. */
    private PlayerDialog play(SongListActivity list, int position, String resolvedLink) throws Exception {
        // MediaInfo(3000, 0): a duration of 3000 ms and preparation that completes without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(resolvedLink), new MediaInfo(3000, 0));
        PlayerDialog dialog = tap(list, position);
        dialog.findViewById(R.id.dialog_song_play_button).performClick();
        // Resolving and preparing run off the main thread, so the test polls instead of idling
        // once.
        Host.waitFor(() -> player().isPlaying());
        assertEquals(DataSource.toDataSource(resolvedLink), shadowOf(player()).getDataSource());
        return dialog;
    }

    @Test
    public void tapOpensThatSongOverTheBlurredScreenAndDismissFadesItOut() throws Exception {
        SongListActivity list = Host.search("love");
        ImageView blur = (ImageView) list.findViewById(R.id.activity_song_list_blur);

        PlayerDialog dialog = tap(list, 1);
        Host.idleFor(600);

        assertEquals("Summer Love", ((TextView) dialog.findViewById(R.id.dialog_song_title_view)).getText().toString());
        assertNotNull(blur.getDrawable());
        assertEquals(1f, blur.getAlpha(), 0f);
        // A tap on another row while the dialog is open returns the same dialog, so no second one
        // opens.
        assertSame(dialog, tap(list, 0));

        dialog.dismiss();
        Host.idleFor(600);

        assertEquals(0f, blur.getAlpha(), 0f);
        // Dismissing releases the player; END is the state after release.
        assertEquals(State.END, shadowOf(player()).getState());
    }

    @Test
    public void blurLeavesTheGivenBitmapForItsOwner() {
        Bitmap screen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

        assertNotNull(BlurBuilder.blur(RuntimeEnvironment.getApplication(), screen));
        // The input stays unrecycled, so the caller keeps a usable bitmap after blurring.
        assertFalse(screen.isRecycled());
    }

    @Test
    public void playResolvesEachKindOfLinkThenSeeksAndPauses() throws Exception {
        SongListActivity list = Host.search("night");

        PlayerDialog dialog = play(list, 0, "http://api.soundcloud.com/files/1.mp3");
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.dialog_song_seekbar);
        assertEquals(3000, seekBar.getMax());
        Host.idleFor(1000);
        // After 1000 ms of looper time, the seek bar has followed playback by at least that much.
        assertTrue(seekBar.getProgress() >= 1000);
        seekBar.setProgress(2500);
        // Setting progress alone does not seek. The listener's stop-tracking call, as when a
        // finger lifts, makes the app seek to 2500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.idleFor(0);
        assertEquals(2500, player().getCurrentPosition());
        dialog.findViewById(R.id.dialog_song_play_button).performClick();
        assertFalse(player().isPlaying());
        dialog.dismiss();

        play(list, 1, "http://mp3xd.eu/files/1.mp3").dismiss();
        // The SoundCloud stream link redirects to a file, and the player must get the redirect
        // target. The mp3xd link is read from its page, and the chart's link is used unchanged.
        play(Host.top50(), 0, "http://top50.example/files/1.mp3").dismiss();
    }

    @Test
    public void failedLoadShowsTheMessageAndAnUnresolvedLinkStartsNothing() throws Exception {
        SongListActivity list = Host.search("summer");
        // A preparation delay of -1 keeps the player preparing until the test raises an error by
        // hand.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.soundcloud.com/files/3.mp3"), new MediaInfo(2000, -1));
        PlayerDialog dialog = tap(list, 0);
        dialog.findViewById(R.id.dialog_song_play_button).performClick();
        Host.waitFor(() -> shadowOf(player()).getState() == State.PREPARING);
        MediaPlayer failed = player();

        String message = list.getString(R.string.music_loading_fail);

        // An I/O error keeps the player; a second try prepares it again.
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertSame(failed, player());
        dialog.findViewById(R.id.dialog_song_play_button).performClick();
        Host.waitFor(() -> shadowOf(failed).getState() == State.PREPARING);

        // Any other error releases it and leaves a fresh one ready.
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNotSame(failed, player());
        assertEquals(State.IDLE, shadowOf(player()).getState());
        dialog.dismiss();

        // A Song whose mp3xd page the sites answer with 404, so its link cannot be resolved.
        SongListActivity gone = Host.list(new Song("Gone", null, "http://mp3xd.eu/guardar/404", "http://mp3xd.eu/guardar/404"));
        dialog = tap(gone, 0);
        // AsyncTasks now run at once on the calling thread, so resolution is over before the click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dialog.findViewById(R.id.dialog_song_play_button).performClick();
        Host.idleFor(100);

        // No data source was set and the player stayed idle, so nothing was started.
        assertNull(shadowOf(player()).getDataSource());
        assertEquals(State.IDLE, shadowOf(player()).getState());
    }
}
