/*
 * Shows a list of songs as rows and starts a download when a row's download button is tapped. One
 * DownloadManager serves all rows. Its progress callbacks arrive on a timer thread, so each one is
 * posted to the main looper before the changed row is redrawn. Row clicks go to the listener the
 * caller passes in, while the download button's handler is set again on every bind so that it
 * captures that row's song.
 */
package com.taldeza.musicloaderomega.recyclerview.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.taldeza.musicloaderomega.R;
import com.taldeza.musicloaderomega.activities.SongListActivity;
import com.taldeza.musicloaderomega.download.DownloadManager;
import com.taldeza.musicloaderomega.model.Song;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> {

    private static final String TAG = "SongListAdapter";
    private View.OnClickListener _onClickListener;
    private Context _context;
    private List<Song> _songList;
    private DownloadManager _downloadManager;

    public SongListAdapter(Context context, List<Song> songList, View.OnClickListener onClickListener){
        _context = context;
        _songList = songList;
        _onClickListener = onClickListener;

        // Progress arrives on the polling timer's thread, and RecyclerView may only be changed on
        // the main thread, so each update is re-posted there.
        _downloadManager = new DownloadManager(_context, new DownloadManager.DownloadProgressListener() {
            @Override
            public void onDownloadProgress(final Song song) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Song does not override equals, so indexOf matches this exact object in
                        // the list.
                        notifyItemChanged(_songList.indexOf(song));
                    }
                });

            }
        });
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(_context).inflate(R.layout.layout_list_item_song, parent, false);

        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {

        final Song song = _songList.get(position);

        // One shared listener serves every row, so it must find out which row was clicked by
        // itself.
        holder._parentLayout.setOnClickListener(_onClickListener);

        String title = song.getTitle();
        // Titles longer than 100 characters are cut, e.g. a 130-character title shows only its
        // first 100.
        if (title.length() > 100){
            title = title.substring(0, 100);
        }
        holder._titleView.setText(title);
        // Every row shows the same bundled note icon; the song's artwork is not loaded here.
        Picasso.with(_context).load(R.drawable.note_icon).into(holder._imageView);

        holder._arrowDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is set to 0 before the download starts, so the row counts as active
                // before the first poll arrives.
                song.setDownloadProgress(0);
                _downloadManager.startDownload(song);
                ((SongListActivity)  _context).showSmartWall();
            }
        });

        // Only logs the progress of songs with an active or started download; the row itself does
        // not show the value.
        if (song.getDownloadProgress() >= 0){
            Log.d(TAG, "onBindViewHolder() called with: progress = [" + song.getDownloadProgress() + "], position = [" + position + "]");
        }
	}

	@Override
	public int getItemCount() {

		return _songList.size();
	}

	public class SongHolder extends RecyclerView.ViewHolder{

        @Bind(R.id.layout_list_item_song_image_view) public ImageView _imageView;
        @Bind(R.id.layout_list_item_song_title_view) public TextView _titleView;
        @Bind(R.id.layout_list_item_song_parent) public RelativeLayout _parentLayout;
        @Bind(R.id.layout_list_item_song_download) public ImageView _arrowDownloadButton;


		/**
		 * Fills the four annotated view fields from the inflated row.
		 */
		public SongHolder(View itemView) {
			super(itemView);
            ButterKnife.bind(this, itemView);
		}
	}
}
