/*
 * Drives downloads end to end under Robolectric. A test opens the list through Host and presses a
 * row's download control or the player's arrow; HostDownloadManager then fetches the file from the
 * local sites. Each test waits on effects it can observe: the scan broadcast, the song's progress,
 * the number of Timer threads and HostDownloadManager's query counter. Only then does it check the
 * enqueued request and the file left in Music, which setUp placed under the storage root.
 */
package com.taldeza.musicloaderomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.fenjuly.library.ArrowDownloadButton;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.taldeza.musicloaderomega.activities.SongListActivity;
import com.taldeza.musicloaderomega.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Config swaps Robolectric's own DownloadManager shadow for HostDownloadManager, so enqueued
 * requests really fetch bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class DownloadTest {

    @Before
    public void setUp() throws Exception {
        Host.startSites();
        // A device's storage has one root, which holds the public folders such as Music.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * Finds the shadow of the request the app enqueued for this song, by the id the app stored on
     * the Song.
     */
    private static ShadowDownloadManager.ShadowRequest request(Song song) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager service = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        return Shadow.extract(service.getRequest(song.getDownloadManagerId()));
    }

    /**
     * Looks through every broadcast the test's application sent, so it tells that some scan was
     * asked for, not which file.
     */
    private static boolean scanned() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The live threads of java.util.Timer, which polls each download. */
    private static long timers() {
        // Only the count is compared. Each test takes it before pressing download and waits until
        // it falls back, which shows the app's polling timer has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    private static File music(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Music/" + name);
    }

    @Test
    public void rowDownloadSavesTheFileWithNewTagsAndArtworkAndAsksForAScan() throws Exception {
        SongListActivity list = Host.search("tribute");
        Song song = MusicLoaderApplication._songList.getSongList().get(0);
        long timers = timers();

        Host.row(list, 0).findViewById(R.id.layout_list_item_song_download).performClick();
        assertEquals(0, song.getDownloadProgress());
        Host.waitFor(DownloadTest::scanned);
        // The scan broadcast comes first. Waiting on the timer count then makes sure polling has
        // stopped, so no later poll can change the progress under the checks below.
        Host.waitFor(() -> timers() <= timers);

        assertEquals(100, song.getDownloadProgress());
        ShadowDownloadManager.ShadowRequest request = request(song);
        assertEquals(song.getStreamUrl(), request.getUri().toString());
        assertEquals("AC/DC Tribute", request.getTitle());
        assertEquals("AC/DC Tribute", request.getDescription());
        // The slash in the title becomes an underscore in the file name, while the request's title
        // and the new tag keep it.
        assertEquals(music("AC_DC Tribute.mp3").getPath(), request.getDestination().getPath());
        ID3v2 tag = new Mp3File(music("AC_DC Tribute.mp3").getPath()).getId3v2Tag();
        assertEquals("AC/DC Tribute", tag.getTitle());
        assertEquals("image/png", tag.getAlbumImageMimeType());
        assertNotNull(tag.getAlbumImage());
        assertFalse(music("AC_DC Tribute3.mp3").exists());
        assertFalse(new File(com.taldeza.musicloaderomega.download.DownloadManager.DIR).exists());
    }

    @Test
    public void playerArrowResolvesTheMp3xdPageAndShowsTheProgress() throws Exception {
        SongListActivity list = Host.search("night");
        Song song = MusicLoaderApplication._songList.getSongList().get(1);
        Host.row(list, 1).performClick();
        Host.idleFor(0);
        ArrowDownloadButton arrow = (ArrowDownloadButton) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_song_download);

        arrow.performClick();
        Host.waitFor(() -> arrow.getProgress() == 100);

        // The enqueued URI is the file link found on the mp3xd page, which shows the page was
        // resolved before enqueueing.
        assertEquals("http://mp3xd.eu/files/1.mp3", request(song).getUri().toString());
        // An mp3xd song has no artwork, so its file stays as it was downloaded.
        Host.waitFor(() -> music("Night Drive.mp3").length() > 0);
        assertNull(new Mp3File(music("Night Drive.mp3").getPath()).getId3v2Tag().getAlbumImage());
        assertFalse(scanned());
    }

    @Test
    public void failedDownloadReportsMinusOneAndStopsPolling() throws Exception {
        Song gone = new Song("Gone", null, "http://top50.example/files/404.mp3", null);
        SongListActivity list = Host.list(gone);
        long timers = timers();

        Host.row(list, 0).findViewById(R.id.layout_list_item_song_download).performClick();
        // The -1 must come with at least one status query, so the failure was reported by polling
        // the download service.
        Host.waitFor(() -> gone.getDownloadProgress() == -1 && HostDownloadManager.queries > 0);
        Host.waitFor(() -> timers() <= timers);
        int queries = HostDownloadManager.queries;
        // Three refresh periods of real time pass; had polling gone on, the query count would have
        // grown.
        Thread.sleep(3 * com.taldeza.musicloaderomega.download.DownloadManager.PROGRESS_REFRESH_RATE);

        assertEquals(queries, HostDownloadManager.queries);
        assertEquals(-1, gone.getDownloadProgress());
        // HostDownloadManager opens the destination only after the response stream, so a 404
        // leaves no file behind.
        assertFalse(music("Gone.mp3").exists());
    }

    @Test
    public void downloadRemovedFromItsNotificationStopsPollingAndClosesTheCursor() throws Exception {
        Song song = new Song("Removed", null, "http://top50.example/files/1.mp3", null);
        SongListActivity list = Host.list(song);
        long timers = timers();
        DownloadManager service = (DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(service);

        Host.row(list, 0).findViewById(R.id.layout_list_item_song_download).performClick();
        Host.waitFor(() -> shadow.getRequestCount() > 0);
        service.remove(song.getDownloadManagerId());
        int queries = HostDownloadManager.queries;
        // One query after removal shows that a poll met the removed download; the timer count then
        // shows that polling stopped.
        Host.waitFor(() -> HostDownloadManager.queries > queries && timers() <= timers);

        // Every cursor handed out by HostDownloadManager.query must have been closed by the app.
        assertTrue(HostDownloadManager.cursors.stream().allMatch(Cursor::isClosed));
    }
}
