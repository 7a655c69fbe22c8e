/*
 * Shows a dialog that streams one Song through a MediaPlayer, with a title, artwork, a seek bar, a
 * play/pause button and a download button. The constructor configures the ad SDK, binds the views
 * and sets up the player. Playback starts only from the play button: ConnectionCheck resolves the
 * link on a background thread, runSong sets the data source and prepares asynchronously, and
 * onPrepared starts the player and a once-a-second seek bar refresh. The fields songLink,
 * songLoaded and _mediaPlayer carry state between these steps. onError may replace _mediaPlayer
 * with a new instance, and dismiss stops and releases it.
 */
package com.taldeza.musicloaderomega.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenjuly.library.ArrowDownloadButton;
import com.iwlkiy.udlzck216804.AdConfig;
import com.iwlkiy.udlzck216804.Main;
import com.taldeza.musicloaderomega.Config;
import com.taldeza.musicloaderomega.R;
import com.taldeza.musicloaderomega.activities.SongListActivity;
import com.taldeza.musicloaderomega.download.DownloadManager;
import com.taldeza.musicloaderomega.model.Song;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerDialog extends Dialog
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "PlayerDialog";
    @Bind(R.id.dialog_song_title_view)
    protected TextView _titleView;
    @Bind(R.id.dialog_song_artwork_view)
    protected ImageView _artworkView;
    @Bind(R.id.dialog_song_play_button)
    protected ImageView _playPauseView;
    @Bind(R.id.dialog_song_seekbar)
    protected SeekBar _seekBar;
    @Bind(R.id.dialog_song_download)
    protected ArrowDownloadButton _arrowDownloadButton;
    /**
     * Holds the latest link-resolving task; each press of the play button while nothing plays
     * replaces it with a new one.
     */
    private ConnectionCheck connectionCheck;
    /**
     * Created in the constructor, so it posts to that thread's looper; it drives the updateSeekbar
     * loop and is cleared in dismiss.
     */
    private Handler _handler;
    private Song _song;
    private MediaPlayer _mediaPlayer;
    /**
     * Becomes true in onPrepared and is never set back to false here, so it stays true even after
     * onError swaps in a fresh player; seeking and completion handling check it.
     */
    private boolean songLoaded = false;
    /**
     * Starts as the song's stream URL. ConnectionCheck overwrites it with a resolved link when it
     * finds one, and runSong plays whatever it holds at that moment.
     */
    private String songLink;
    /**
     * A single reused Toast, so each new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;
    Context context;
    Main main;


    /**
     * The context must be a SongListActivity, because it is cast for the ad listeners and for
     * Main; any other context throws ClassCastException. setContentView has to come before
     * ButterKnife.bind so the views exist, and bind before initViews and playMp3, which use the
     * bound views.
     */
    public PlayerDialog(Context context, Song song) {
        super(context, R.style.Dialog);
        this.context = context;
        AdConfig.setAppId(292608);
        AdConfig.setApiKey("YOUR_API_KEY");
        AdConfig.setEulaListener((SongListActivity) context);
        AdConfig.setAdListener((SongListActivity) context);
        AdConfig.setCachingEnabled(false);
        AdConfig.setPlacementId(0);
        AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);
        setContentView(R.layout.dialog_song);
        main = new Main((SongListActivity)context);
        Log.e("test", song.getStreamUrl()+" 1");
        ButterKnife.bind(this);
        toast = Toast.makeText(context,"", Toast.LENGTH_LONG);
        _handler = new Handler();
        _song = song;
        _mediaPlayer = new MediaPlayer();
        songLink = song.getStreamUrl();
        Log.e("test", song.getStreamUrl()+" 2");
        initViews();
        playMp3(song.getStreamUrl());


    }

    @Override
    public void dismiss() {
        // Clearing the handler afterwards ends the updateSeekbar loop, which would otherwise keep
        // reading the position of the released player every second.
        super.dismiss();
        if(_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer.release();
        }

        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Progress is in milliseconds, because onPrepared sets the maximum to the duration. Each call
     * reposts itself one second later, so the loop runs until dismiss clears the handler.
     */
    protected void updateSeekbar() {
        _seekBar.setProgress(_mediaPlayer.getCurrentPosition());
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSeekbar();
            }
        }, 1000);
    }

    protected void initViews() {
        _titleView.setText(_song.getTitle());
        Picasso.with(getContext()).load(R.drawable.note_icon).into(_artworkView);

        // Only onStopTrackingTouch acts, so dragging the thumb moves the bar freely and the player
        // seeks once when the finger lifts.
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking is skipped until a song has been prepared. For example, releasing the
                // thumb at 30000 on a 180000 bar resumes playback 30 seconds in.
                if (_mediaPlayer != null && songLoaded) {
                    _mediaPlayer.pause();
                    _mediaPlayer.seekTo(_seekBar.getProgress());
                    _mediaPlayer.start();
                }
            }
        });
    }

    /**
     * Sets the listeners, volume and stream type and shows the seek bar; the link is only logged
     * here, and the data source is set later in runSong.
     */
    public void playMp3(String _link)
    {
        Log.d(TAG, "playMp3() called with: _link = [" + _link + "]");
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnBufferingUpdateListener(this);
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setVolume(100, 100);
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _seekBar.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "onBufferingUpdate() called with: " + " percent = [" + percent + "]");
        _seekBar.setSecondaryProgress(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion() called with: " + "mp = [" + mp.getCurrentPosition() + "]");
        if (songLoaded) {
            _seekBar.setProgress(0);
            _mediaPlayer.seekTo(0);
            _mediaPlayer.stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!_mediaPlayer.isPlaying()) {
            _seekBar.setMax(_mediaPlayer.getDuration());
            _seekBar.setSecondaryProgress(_seekBar.getMax());
            _mediaPlayer.start();
            updateSeekbar();
            songLoaded = true;
        }
    }

    @OnClick(R.id.dialog_song_play_button)
    protected void onButtonPressed() {

        if (_mediaPlayer != null) {
            Log.d(TAG, "onButtonPressed() called with: " + _mediaPlayer.isPlaying());
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.pause();
            } else {
                toastmake(context.getString(R.string.music_loading));
                main.startInterstitialAd(AdConfig.AdType.smartwall);
                connectionCheck = new ConnectionCheck(songLink);
                connectionCheck.execute();


            }


        }
    }

    @OnClick(R.id.dialog_song_download)
    protected void onDownloadClick() {
        _arrowDownloadButton.startAnimating();
        main.startInterstitialAd(AdConfig.AdType.smartwall);
        new DownloadManager(getContext(), new DownloadManager.DownloadProgressListener() {
            @Override
            public void onDownloadProgress(Song song) {
                _arrowDownloadButton.setProgress(_song.getDownloadProgress());
            }
        }).startDownload(_song);
    }

    /**
     * reset returns the player to the idle state, so setDataSource is allowed even after an
     * earlier preparation or stop. Spaces are encoded as %20. Exceptions are only printed: no
     * toast is shown and onPrepared never fires.
     */
    public void runSong() {
            if (songLink != null) {
                try {
                    _mediaPlayer.reset();
                    _mediaPlayer.setDataSource(songLink.replace(" ", "%20"));
                    _mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Extra MEDIA_ERROR_IO only shows the message and keeps the player. Any other value
        // releases it and installs a fresh one with the same listeners. Returning false also makes
        // MediaPlayer call onCompletion.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                toastmake(context.getString(R.string.music_loading_fail));
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                // After release the old instance is unusable. initMediaPlayer points _mediaPlayer
                // at a new one, which has no data source until runSong runs again.
                mp.release();
                initMediaPlayer();
                toastmake(context.getString(R.string.music_loading_fail));
                break;
            default:
                mp.release();
                initMediaPlayer();
                toastmake(context.getString(R.string.music_loading_fail));
                break;

        }
        return false;
    }

    /**
     * Repeats playMp3's listener, volume and stream setup on a new instance; it does not touch the
     * seek bar.
     */
    public void initMediaPlayer() {
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnBufferingUpdateListener(this);
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setVolume(100, 100);
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void toastmake(String s){
        toast.setText(s);
        toast.show();
    }

    // Resolves the final stream link in the background, then starts playback.
    class ConnectionCheck extends AsyncTask {
        /**
         * The link given at creation is read here, while the resolved result is written to the
         * outer songLink field.
         */
        private String url;
        private boolean error = false;
        /**
         * 1 marks URL, host, protocol, I/O and index failures and 2 marks timeouts; onPostExecute
         * only checks error.
         */
        private int error_type = 0;


        public ConnectionCheck(String url) {
            this.url = url;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Three routes are chosen by substring, checked in order: soundcloud, mp3xd, anything
            // else. The catch order is required, because a subclass such as
            // ArrayIndexOutOfBoundsException or SocketTimeoutException must be caught before its
            // parent.
            try {
                URL requestUrl;
                HttpURLConnection urlConnection;
                // Redirects are not followed, so the Location header of the response can be read
                // as the direct stream link; without that header songLink stays as it was. On API
                // 13 or lower, every "https" in the link is changed to "http".
                if (url.contains("soundcloud")) {
                    requestUrl = new URL(this.url.replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) requestUrl.openConnection();
                    urlConnection.setRequestProperty("User-Agent", Config.generateUserAgent());
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(7000);
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.connect();
                    String newLink = urlConnection.getHeaderField("Location");
                    if (newLink != null) songLink = newLink;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        songLink = songLink.replace("https", "http");
                    }
                } else if (url.contains("mp3xd")) {
                    // Strips the "mp3xd-" marker to get the page address, then reads the whole
                    // page into one string with line breaks removed. The regex takes the href of
                    // the download anchor; if nothing matches, songLink is unchanged.
                    requestUrl = new URL(this.url.replace("mp3xd-", ""));
                    urlConnection = (HttpURLConnection) requestUrl.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestProperty("User-Agent", Config.generateUserAgent());
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.connect();
                    StringBuffer content = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8 * 1024);
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        content.append(inputLine);
                    }
                    br.close();
                    Pattern p = Pattern.compile("<a class=\"dlink\" download=\".*\" href=\"(.*)\"><span class=\"red\">Descargar",
                            Pattern.DOTALL);
                    Matcher m = p.matcher(content);
                    if (m.find()) {
                        String newLink1 = m.group(1);
                        if (newLink1 != null) songLink = newLink1;
                    }
                    Log.e("test","SONGLINKE "+songLink);

                    // A link found on the page that points to soundcloud gets the same redirect
                    // lookup as the first branch, but without the https change.
                    if(songLink.contains("soundcloud")){
                        urlConnection = (HttpURLConnection) (new URL(songLink.replace(" ", "%20")).openConnection());
                        urlConnection.setRequestProperty("User-Agent", Config.generateUserAgent());
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(7000);
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.connect();
                        String newLink2 = urlConnection.getHeaderField("Location");
                        if (newLink2 != null){
                            songLink = newLink2;
                            Log.e("test","SONGLINKE "+songLink);
                        }

                    }


                } else {
                    // A HEAD request only checks that the host is reachable; songLink is left as
                    // it was, so runSong plays the original URL.
                    requestUrl = new URL(this.url.replace(" ", "%20"));
                    urlConnection = (HttpURLConnection) requestUrl.openConnection();
                    urlConnection.setRequestMethod("HEAD");
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.connect();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                error = true;
                error_type = 1;
            } catch (IndexOutOfBoundsException e1) {
                error = true;
                error_type = 1;
            } catch (SocketTimeoutException e2) {
                // A timeout after cancellation leaves error unset; AsyncTask calls onCancelled
                // rather than onPostExecute for a cancelled task in any case.
                if (!isCancelled()) {
                    error = true;
                    error_type = 2;
                }
            } catch (MalformedURLException e3) {
                error = true;
                error_type = 1;
                e3.printStackTrace();
            } catch (UnknownHostException e4) {
                error = true;
                error_type = 1;
                e4.printStackTrace();
            } catch (ProtocolException e5) {
                error = true;
                error_type = 1;
                e5.printStackTrace();
            } catch (IOException e6) {
                error = true;
                error_type = 1;
                e6.printStackTrace();
            }
            // The result is unused; the outcome travels through the error fields and songLink.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Playback starts only when no exception was caught; any error shows the loading
            // failure message.
            if (!error) {
                runSong();
            } else {
                toastmake(context.getString(R.string.music_loading_fail));
                switch (error_type) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                }
            }
            super.onPostExecute(o);
        }
    }
}
