/*
 * Lists the shared songs, shows a spinner while a search runs, and opens a player dialog for a
 * tapped song over a blurred screenshot. onCreate configures the ad SDK, inflates and binds the
 * views, builds the adapter over MusicLoaderApplication._songList and registers as that list's
 * listener. When the list reports onUpdate, the adapter is refreshed after a delay, the spinner
 * fades out and the list fades in. Dialog show and dismiss events drive the blur overlay.
 */
package com.taldeza.musicloaderomega.activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.iwlkiy.udlzck216804.AdConfig;
import com.iwlkiy.udlzck216804.AdListener;
import com.iwlkiy.udlzck216804.EulaListener;
import com.iwlkiy.udlzck216804.Main;
import com.taldeza.musicloaderomega.MusicLoaderApplication;
import com.taldeza.musicloaderomega.R;
import com.taldeza.musicloaderomega.dialog.PlayerDialog;
import com.taldeza.musicloaderomega.download.DownloadManager;
import com.taldeza.musicloaderomega.recyclerview.adapters.SongListAdapter;
import com.taldeza.musicloaderomega.recyclerview.itemdecorators.VerticalSpaceItemDecoration;
import com.taldeza.musicloaderomega.repository.SongList;
import com.taldeza.musicloaderomega.rest.BlurBuilder;
import com.victor.loading.rotate.RotateLoading;

public class SongListActivity extends AppCompatActivity implements SongList.Listener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener, AdListener, EulaListener {

    @Bind(R.id.activity_song_list_recyclerview)
    protected RecyclerView _recyclerView;

    @Bind(R.id.activity_song_list_loading)
    protected RotateLoading _loading;

    @Bind(R.id.activity_song_list_blur)
    protected ImageView _blurView;

    private Dialog _playerDialog;

    private RecyclerView.Adapter<SongListAdapter.SongHolder> _adapter;

    Activity activity;
    private Main main;
    private DownloadManager _downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdConfig.setAppId(0); //Use the App ID provided by the ad network dashboard
        AdConfig.setApiKey("YOUR_API_KEY");	//Use the API key provided by the ad network dashboard
        AdConfig.setEulaListener(this);
        AdConfig.setAdListener(this);
        AdConfig.setCachingEnabled(false);			//Prevent app from caching ads
        AdConfig.setPlacementId(0);
        AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);

        // The layout must be inflated before ButterKnife.bind, because binding looks the three
        // views up in it.
        setContentView(R.layout.activity_song_list);
        activity = this;

        main = new Main(this);

        ButterKnife.bind(this);

        // While a search is running the spinner keeps turning. Otherwise it is stopped, and the
        // list fades to full opacity over one second.
        if (MusicLoaderApplication.searching) {
            _loading.start();
        } else {
            _loading.animate().alpha(1.f).setDuration(1).start();
            _loading.stop();

            _recyclerView.animate().alpha(1.f).setDuration(1000);
        }

        // A tap opens a dialog only when none is showing, so rapid taps do not stack dialogs.
        // Every opening also requests a smartwall interstitial and a 360 banner.
        _adapter = new SongListAdapter(this, MusicLoaderApplication._songList.getSongList(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_playerDialog == null || !_playerDialog.isShowing()) {
                    main.startInterstitialAd(AdConfig.AdType.smartwall);
                    main.start360BannerAd(activity);
                    // The tapped row's layout position is the index into the same shared list the
                    // adapter was built on.
                    final int position = _recyclerView.getChildLayoutPosition(v);
                    _playerDialog = new PlayerDialog(SongListActivity.this, MusicLoaderApplication._songList.getSongList().get(position));
                    _playerDialog.setOnShowListener(SongListActivity.this);
                    _playerDialog.setOnDismissListener(SongListActivity.this);
                    _playerDialog.show();
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _recyclerView.setLayoutManager(linearLayoutManager);
        _recyclerView.setAdapter(_adapter);
        _recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(1));

        // The listener is registered only after _adapter and the views are set, which onUpdate
        // relies on.
        MusicLoaderApplication._songList.setListener(this);
        _adapter.notifyDataSetChanged();

    }

    /**
     * This is public, so code holding the activity can request the same smartwall interstitial
     * that a song tap triggers.
     */
    public void showSmartWall() {
        main.startInterstitialAd(AdConfig.AdType.smartwall);
    }


    @Override
    public void onUpdate() {
        // The work is posted on the recycler view with a 2000 ms delay, so it runs on the UI
        // thread two seconds after the update.
        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {

                _adapter.notifyDataSetChanged();
                // Both fades last 1000 ms. Only when the list's fade ends is the spinner stopped
                // and the ads requested.
                _loading.animate().alpha(0.f).setDuration(1000).start();
                _recyclerView.animate().alpha(1.f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        _loading.stop();
                        main.start360BannerAd(activity);
                        main.startInterstitialAd(AdConfig.AdType.smartwall);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        Log.e("test", "ANIM CANCEL");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        Log.e("test", "ANIM REPEAT");
                    }
                }).start();
            }
        }, 2000);
    }

    /**
     * Crops the decor view's drawing cache below the status bar, using the top of the visible
     * frame. Example: a 1080x1920 display with frame.top 75 gives a 1080x1845 bitmap starting at y
     * 75. The cache is destroyed and b1 recycled before b is returned.
     */
    private static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();

        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
        view.destroyDrawingCache();
        b1.recycle();

        return b;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The blurred bitmap stays on the view while invisible until the next onShow replaces it.
        _blurView.animate().alpha(0.f).setDuration(500).start();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // A fresh screenshot is taken each time a dialog shows, so the blur matches whatever is
        // behind that dialog.
        _blurView.setImageBitmap(BlurBuilder.blur(this, takeScreenShot(this)));
        _blurView.animate().alpha(1.f).setDuration(500).start();
    }

    /**
     * These callbacks through onAdLoadingListener have empty bodies, so ad caching, loading,
     * showing, clicks and closing change nothing on this screen.
     */
    @Override
    public void onAdCached(AdConfig.AdType adType) {

    }

    @Override
    public void onAdLoadedListener() {

    }

    @Override
    public void noAdListener() {

    }

    @Override
    public void onAdError(String message) {

    }

    @Override
    public void onAdShowing() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdClickedListener() {

    }

    @Override
    public void onAdExpandedListner() {

    }

    @Override
    public void onCloseListener() {

    }

    @Override
    public void onAdLoadingListener() {

    }

    /**
     * Like those above, the remaining callbacks are empty, so opt-in results, integration errors
     * and EULA display are ignored.
     */
    @Override
    public void optinResult(boolean b) {

    }

    @Override
    public void onIntegrationError(String message) {

    }

    @Override
    public void showingEula() {

    }


}
