/*
 * Checks what the list screen shows for a search, for a search with no hits and for the chart,
 * with answers the local sites compute from their catalogue. One more test samples the app's
 * generated user agents.
 */
package com.taldeza.musicloaderomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.taldeza.musicloaderomega.activities.SongListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void startSites() throws Exception {
        Host.startSites();
    }

    @Test
    public void searchSpinsThenShowsTheSoundCloudHitsAndThenTheMp3xdHits() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // The search's tasks are held, so the spinner and the searching flag can be seen before
        // any site answers.
        SongListActivity list = Host.startSearch("love", held);
        View loading = list.findViewById(R.id.activity_song_list_loading);
        assertTrue(MusicLoaderApplication.searching);
        assertEquals(View.VISIBLE, loading.getVisibility());

        Host.finishSearch(held);

        // "Lost Love (Live)" has no duration on SoundCloud, so only its mp3xd hit is listed.
        assertEquals(Arrays.asList("Love Letters", "Summer Love", "Love Letters", "Summer Love", "Lost Love (Live)"),
                Host.titles(list));
        // Once the results are shown, the spinner is hidden and the list has fully faded in.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(1f, list.findViewById(R.id.activity_song_list_recyclerview).getAlpha(), 0f);
    }

    @Test
    public void queryWithoutHitsLeavesTheListEmpty() throws Exception {
        SongListActivity list = Host.search("no such song");

        assertEquals(Collections.emptyList(), Host.titles(list));
        // An empty result leaves the screen open rather than finishing it.
        assertFalse(list.isFinishing());
    }

    @Test
    public void top50ShowsTheChart() throws Exception {
        SongListActivity list = Host.top50();

        // The chart lists the catalogue's tracks in file order, up to 50.
        assertEquals(Arrays.asList("Night Drive", "Love Letters", "Summer Love", "Lost Love (Live)", "Rain on the Roof",
                "AC/DC Tribute"), Host.titles(list));
    }

    @Test
    public void firefoxUserAgentsNameGecko() {
        // 200 generated agents are checked; any that names Firefox must also carry a Gecko token
        // beginning with 20.
        for (int i = 0; i < 200; i++) {
            String userAgent = Config.generateUserAgent();
            assertTrue(userAgent, !userAgent.contains("Firefox/") || userAgent.contains(" Gecko/20"));
        }
    }
}
