/*
 * Checks that the manifest's launcher is MainActivity, with its query field and two labelled
 * buttons. It also checks that the application's shared client and song list exist by then, and
 * that the list screen cuts long titles.
 */
package com.taldeza.musicloaderomega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.taldeza.musicloaderomega.activities.MainActivity;
import com.taldeza.musicloaderomega.activities.SongListActivity;
import com.taldeza.musicloaderomega.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheStartScreenAfterTheApplicationMadeItsParts() throws Exception {
        Activity start = Host.launch();

        assertTrue(start instanceof MainActivity);
        assertTrue(start.findViewById(R.id.activity_main_query) instanceof EditText);
        assertEquals("Search", ((Button) start.findViewById(R.id.activity_main_search)).getText().toString());
        assertEquals("Top 50", ((Button) start.findViewById(R.id.activity_main_top50)).getText().toString());
        // Both shared objects already exist once the launcher activity is up.
        assertNotNull(MusicLoaderApplication._restClient);
        assertNotNull(MusicLoaderApplication._songList);
    }

    @Test
    public void songListShowsTheSharedSongsWithLongTitlesCutTo100() {
        // "Long Title " is 11 characters, so twelve copies make 132, and the row shows only the
        // first 100.
        String longTitle = "Long Title ".repeat(12);
        SongListActivity list = Host.list(
                new Song("Night Drive", null, "http://top50.example/files/1.mp3", null),
                new Song(longTitle, null, "http://top50.example/files/2.mp3", null));

        assertEquals(Arrays.asList("Night Drive", longTitle.substring(0, 100)), Host.titles(list));
    }
}
