/*
 * Sends the start screen's choice to the REST client held statically on MusicLoaderApplication,
 * then opens SongListActivity with an intent that carries no extras. The list screen therefore
 * learns of the results only through that shared application state.
 */
package com.taldeza.musicloaderomega.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.taldeza.musicloaderomega.MusicLoaderApplication;
import com.taldeza.musicloaderomega.R;

/**
 * The start screen: a search for the typed query, or the top 50; both lead to the song list.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final EditText queryView = (EditText) findViewById(R.id.activity_main_query);
        findViewById(R.id.activity_main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the button is pressed, so the text typed by then is what
                // gets searched. The request goes out before the list screen starts, so that
                // screen opens on a search already under way.
                MusicLoaderApplication._restClient.search(queryView.getText().toString());
                startActivity(new Intent(MainActivity.this, SongListActivity.class));
            }
        });
        findViewById(R.id.activity_main_top50).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicLoaderApplication._restClient.top50();
                startActivity(new Intent(MainActivity.this, SongListActivity.class));
            }
        });
    }
}
