/*
 * Fetches song lists from remote sources and publishes each one by replacing
 * MusicLoaderApplication._songList, which notifies that list's listener. search sets the searching
 * flag and starts a background task. The task queries the SoundCloud search API, then scrapes a
 * second site's HTML, merging both results into one list, and onPostExecute clears the flag. top50
 * posts a request through a Volley queue and maps the returned JSON array straight into Song
 * objects with Gson.
 */
package com.taldeza.musicloaderomega.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldeza.musicloaderomega.Config;
import com.taldeza.musicloaderomega.MusicLoaderApplication;
import com.taldeza.musicloaderomega.model.Song;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    private static final String TAG = "RestClient";

    private static final String TOP50_URL = "http://top50.example/top50.php";
    private static final String SEARCH_URL = "http://http://musicpleer.co";


    private static final String X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * A single header map, built in the constructor, is handed to every top50 request.
     */
    private Map<String, String> _headers;
    private RequestQueue _requestQueue;

    public RestClient(Context context) {
        // Volley.newRequestQueue also starts the queue, so requests added later are dispatched
        // without further setup.
        _requestQueue = Volley.newRequestQueue(context);
        fillHeaders();
    }

    private void fillHeaders() {
        _headers = new HashMap<>();
        _headers.put(CONTENT_TYPE, X_WWW_FORM_URLENCODED);
    }

    /**
     * Takes the query as its only parameter and always returns null. It publishes the merged list
     * itself from the worker thread, so the list listener's onUpdate runs off the main thread.
     */
    class SearchEngine extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... param) {
            String query = param[0];
            Log.e("test","TEST " + query);
            // encoded starts as the raw query, so the second search still has a value if encoding
            // throws.
            String encoded = query;
            String songId = null;
            String songName;
            StringBuffer duration;
            String downloadLink;

            List<Song> list = new ArrayList<>();
            StringBuffer content = new StringBuffer();
            try {
                // URLEncoder already turns spaces into +, so 'daft punk' becomes 'daft+punk'. The
                // same string is reused for the second site.
                encoded = URLEncoder.encode(query, "UTF-8").replace("%20", "+");
                String urladdress = "http://api.soundcloud.com/search?q="
                        + encoded
                        + "&client_id=YOUR_SOUNDCLOUD_CLIENT_ID&downloadable=true&state=finished&streamable=true&track_type=orginal&original_format=mp3&limit=60";

                URLConnection urlConn = (new URL(urladdress)).openConnection();
                // Allows 5 s to connect and 6 s per read. A timeout surfaces as an IOException
                // caught below, so this source contributes nothing further.
                urlConn.setConnectTimeout(5 * 1000);
                urlConn.setReadTimeout(6 * 1000);

                BufferedReader vBufReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"), 8192);
                String inputLine;
                // Lines are joined without separators before the body is parsed as JSON.
                while ((inputLine = vBufReader.readLine()) != null) {
                    content.append(inputLine);
                }
                vBufReader.close();

                // A malformed body, or a missing collection key, throws JSONException. That
                // abandons the remaining SoundCloud items but keeps the ones already added.
                JSONObject jsonobject = new JSONObject(content.toString());
                JSONArray jsonarray = jsonobject.getJSONArray("collection");  //creates an array with all information in collection block
                int length = jsonarray.length();
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonobject1 = jsonarray.getJSONObject(i);
                        // Items with no title or no stream URL are skipped.
                        if (!jsonobject1.isNull("title") && !jsonobject1.isNull("stream_url")) {
                            songName = jsonobject1.getString("title");
                            duration = new StringBuffer();
                            downloadLink = jsonobject1.getString("stream_url") + "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
                            songId = "sc-" + jsonobject1.getInt("id");
                            String artworkURL = null;
                            if (!jsonobject1.isNull("artwork_url")) {
                                artworkURL = jsonobject1.getString("artwork_url");
                            }
                            // getString throws when permalink is absent, which ends the whole loop
                            // through the JSONException catch.
                            String scPageLink = jsonobject1.getString("permalink");

                            // Only items that have a duration reach the add below.
                            if (!jsonobject1.isNull("duration")) {
                                // The duration is in milliseconds. 3725000 gives 1:02:05, 125000
                                // gives 02:05 and 45000 gives :45.
                                int hou = jsonobject1.getInt("duration") / 3600000;
                                int min = (jsonobject1.getInt("duration") / 60000) % 60;
                                int sec = (jsonobject1.getInt("duration") / 1000) % 60;
                                if (hou > 0) {
                                    duration.append(hou).append(":").append(String.format("%02d", min)).append(":").append(String.format("%02d", sec));
                                } else if (min > 0) {
                                    duration.append(String.format("%02d", min)).append(":").append(String.format("%02d", sec));
                                } else {
                                    duration.append(":").append(String.format("%02d", sec));
                                }

                                // songId was just assigned, so in practice the title check is what
                                // filters here.
                                if (songId != null && !songId.isEmpty() && !songName.isEmpty()) {
                                    // Log the stream URL without the client id
                                    Log.e("test","SONG DL LINK "+jsonobject1.getString("stream_url"));
                                    Song song = new Song(songName, artworkURL, downloadLink, scPageLink);
                                    list.add(song);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (org.json.JSONException e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e1) {
                // Catching the error lets an oversized response fall through to the second search
                // instead of ending the task.
                e1.printStackTrace();
            }

            // The second source always runs, whatever the first one did, and appends to the same
            // list.
            try{
                // max grows after every chunk and the loop breaks once it exceeds 80, so at most
                // 81 chunks are examined, counting the text before the first card.
                int resultLimit = 80;
                String inputLine;

                    // Search the music website
                    String nextPage = "http://mp3xd.eu/?search_keyword="+ encoded;
                    URL secondUrl = new URL(nextPage);
                    HttpURLConnection secondConnection = (HttpURLConnection) secondUrl.openConnection();
                    secondConnection.setRequestProperty("User-Agent", Config.generateUserAgent());
                    secondConnection.setConnectTimeout(3000);
                    // Redirects are not followed here so the Location header can be read.
                    // getHeaderField opens the connection implicitly.
                    secondConnection.setInstanceFollowRedirects(false);
                    String nextRedir = secondConnection.getHeaderField("Location");
                    BufferedReader secondReader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream(), "UTF-8"), 8192);
                    StringBuffer secondContent = new StringBuffer();
                    while ((inputLine = secondReader.readLine()) != null) {
                        secondContent.append(inputLine);
                    }
                    secondReader.close();

                    // When a Location header came back and parses as a URL, the original search
                    // URL is requested again with default redirect handling, and its body replaces
                    // the first one. Any failure is swallowed and the first body is kept.
                    if(nextRedir != null) {
                        try {
                            // Validates the redirect target before loading again
                            new URL(nextRedir);
                            secondConnection = (HttpURLConnection) secondUrl.openConnection();
                            secondConnection.setRequestProperty("User-Agent", Config.generateUserAgent());
                            secondConnection.setConnectTimeout(3000);
                            secondReader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream(), "UTF-8"), 8192);
                            secondContent = new StringBuffer();
                            while ((inputLine = secondReader.readLine()) != null) {
                                secondContent.append(inputLine);
                            }
                            secondReader.close();
                        } catch (Exception e) {
                        }
                    }

                    // The text before the first card becomes structure[0], and each later element
                    // starts at one card. Even an empty page yields one element, so the length
                    // check always passes.
                    String[] structure = secondContent.toString().split("<div class=\"mp3-card\"");
                    if(structure.length > 0){
                        int max = 0;
                        for(String content2: structure){
                            String time = "";
                            songName = "";
                            downloadLink = "";

                            // Tabs and line breaks are stripped and space runs collapsed, so the
                            // patterns below can match single literal spaces across the original
                            // layout.
                            content2 = content2.replaceAll("\\t+", "");
                            content2 = content2.replaceAll("(\r\n|\n)+", "");
                            content2 = content2.replaceAll(" +", " ");


                            Matcher matcher = Pattern.compile("Duracion: (.*) \\|", Pattern.DOTALL).matcher(content2);
                            if(matcher.find()) {
                                time = matcher.group(1);
                            }
                            // The greedy capture with DOTALL takes everything from the first
                            // mp3-title span to the last mp3-url span that follows it in the
                            // chunk.
                            matcher = Pattern.compile("<span class=\"mp3-title\">(.*)</span> <span class=\"mp3-url\">", Pattern.DOTALL).matcher(content2);
                            if(matcher.find()) {
                                songName = matcher.group(1);
                            }
                            matcher = Pattern.compile("<li> <button flow=\"guardar/(.*)\"><i class=\"gente download\"></i> Descargar", Pattern.DOTALL).matcher(content2);
                            if(matcher.find()) {
                                downloadLink =  "http://mp3xd.eu/guardar/" + matcher.group(1);
                                songId = downloadLink;
                            }

                            // A chunk needs both a title and a download link to produce a song.
                            if (songId != null && !songId.isEmpty() && !songName.isEmpty() && !downloadLink.isEmpty()) {

                                // The download link doubles as the page link, and no artwork is
                                // set.
                                Song song = new Song(songName, null, downloadLink, downloadLink);
                                list.add(song);
                            }

                            max++;
                            if(max > resultLimit) break;
                        }
                    }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
            // The shared list is replaced even when both sources failed, so an empty result clears
            // the previous songs.
            MusicLoaderApplication._songList.setList(list);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // searching stays true until this runs on the main thread, which is after the list has
            // already been published.
            MusicLoaderApplication.searching = false;
            Log.e("test","ONPOST");
            super.onPostExecute(s);
        }
    }

    /**
     * A new task is created per call because an AsyncTask instance can execute only once. Repeated
     * calls run one after another on the default serial executor.
     */
    public void search(final String query) {
        MusicLoaderApplication.searching = true;
        SearchEngine searchEngine = new SearchEngine();
        searchEngine.execute(query);
    }

    public void top50() {
        // Posts the literal body q1=top50 and expects a JSON array back. Volley delivers both
        // callbacks on the main thread.
        JsonArrayRequest jsonObjRequest = new JsonArrayRequest(Request.Method.POST, TOP50_URL, "q1=top50",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, "onResponse() called with: response = [" + response + "]");
                        Type listType = new TypeToken<List<Song>>(){}.getType();
                        // Gson fills each Song by matching JSON keys to the Song field names.
                        List<Song> songList = new Gson().fromJson(response.toString(), listType);
                        MusicLoaderApplication._songList.setList(songList);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged, and the shared list keeps its previous contents.
                        Log.e(TAG, "onErrorResponse: ", error);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the same map instance every time, holding only the form Content-Type
                // header.
                return _headers;
            }
        };
        _requestQueue.add(jsonObjRequest);
    }


}
