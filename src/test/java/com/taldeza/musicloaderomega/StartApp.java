/*
 * Starts the sites, launches the app through Host and prints every text view under the content
 * view, depth first. With a query, it then runs the same search path as the tests and prints the
 * titles shown.
 */
package com.taldeza.musicloaderomega;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's start command, not one of the tests: mvn -q test -Dtest=StartApp [-Dquery=...].
 * Robolectric, the app's host here, creates MusicLoaderApplication and opens the manifest's
 * launcher activity, and this prints what the start screen holds. Given a query, it types it,
 * presses search, and prints the titles that the list screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startSites();
        Activity start = Host.launch();
        System.out.println(start.getTitle() + " started: " + start.getClass().getSimpleName());
        // android.R.id.content is the frame that holds the activity's own layout.
        print(start.findViewById(android.R.id.content));

        // Without -Dquery, only the start screen is printed.
        String query = System.getProperty("query");
        if (query != null) {
            List<String> titles = Host.titles(Host.search(query));
            System.out.println("Search for \"" + query + "\" shows " + titles.size() + " songs:");
            for (String title : titles) {
                System.out.println("  " + title);
            }
        }
    }

    /**
     * Recurses through view groups and prints leaf TextViews, which include buttons and edit
     * fields; an empty field shows its hint in parentheses.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
    }
}
