/*
 * Downloads a song's audio file through the system download service and then rewrites the file's
 * ID3 tags. startDownload runs a DownloadEngine task. Its background step may replace the song's
 * URL with a link scraped from a web page. Its main-thread step enqueues the request, stores the
 * returned id on the song and starts a timer that polls the service every half second. Each poll
 * stores a progress from 0 to 100, or -1 on failure, in the song and tells the listener on the
 * timer's own thread. Once the downloaded and total byte counts match, polling stops,
 * setProperTags retags the file and the media scanner is asked to index it.
 */
package com.taldeza.musicloaderomega.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.taldeza.musicloaderomega.Config;
import com.taldeza.musicloaderomega.model.Song;
import com.taldeza.musicloaderomega.utils.StorageHelper;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shares its simple name with the platform's download service, so each use of that service below
 * is written with its full package name.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";

	public static final String NOTIFICATION_TITLE = "Music Loader";
	public static final String DIR = "Music";
	public static final String FORMAT = ".mp3";
	/**
	 * Wait before the first poll and gap between later polls, both in milliseconds.
	 */
	public static final int PROGRESS_REFRESH_FIRST_DELAY = 500;
	public static final int PROGRESS_REFRESH_RATE = 500;
	/**
	 * Scale of a finished download; progress runs from 0 to this value, and -1 is kept for
	 * failure.
	 */
	public static final int FULL_PROGRESS = 100;

	private Context _context;
	/**
	 * System download service, looked up on first use in onPostExecute and reused for later
	 * downloads and polls.
	 */
	private android.app.DownloadManager _downloadManager;
	/**
	 * May be null; every call on it below is guarded.
	 */
	private DownloadProgressListener _progressListener;

	public DownloadManager(Context context, DownloadProgressListener progressListener){
		_context = context;
		_progressListener = progressListener;
	}


	public void startDownload(Song song){

		// Start downloading task
		DownloadEngine dlTaskEngine = new DownloadEngine(song);
		// From this release on, plain execute() runs tasks one at a time, so the thread pool lets
		// several songs' page fetches run side by side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dlTaskEngine.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song);
		} else {
			dlTaskEngine.execute(song);
		}
	}


	/**
	 * The song given to the constructor is also passed as the task parameter, and both end up in
	 * the song field that onPostExecute and the timer read.
	 */
	public class DownloadEngine extends AsyncTask<Song, Integer, Song> {

		private Song song;

		public DownloadEngine(Song song){
			this.song = song;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Song doInBackground(Song... params) {

			song = params[0];

			// Only URLs containing this marker need a page fetch; any other URL is enqueued
			// unchanged.
			if (song.getStreamUrl().contains("mp3xd")){

				URL url;
				try {
					// The marker prefix is cut out of the URL text to get the page address that is
					// fetched.
					url = new URL(song.getStreamUrl().replace("mp3xd-", ""));
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(5000);
					con.setReadTimeout(5000);
					con.setRequestProperty("User-Agent", Config.generateUserAgent());
					con.setRequestMethod("GET");
					// Redirects are not followed, so only the first response's body is read.
					con.setInstanceFollowRedirects(false);
					con.connect();

					StringBuffer content = new StringBuffer();
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8192);
					String inputLine;
					// Lines are joined without separators, so the pattern below sees the page as
					// one long line.
					while ((inputLine = br.readLine()) != null) {
						content.append(inputLine);
					}
					br.close();

					// Group 1 captures the href of the anchor that holds the red download label.
					Pattern p = Pattern.compile("<a class=\"dlink\" download=\".*\" href=\"(.*)\"><span class=\"red\">Descargar", Pattern.DOTALL);
					Matcher m = p.matcher(content);

					if(m.find()){
						String link = m.group(1);
						if (link != null){
							// setDownloadUrl also overwrites the stream URL, which is the value
							// onPostExecute enqueues.
							song.setDownloadUrl(link);
						}
					}

				} catch (IOException e) {
					// On a network failure the song keeps its original URL and the download is
					// still enqueued with it.
					e.printStackTrace();
				}

			}

			// onPostExecute reads the song field instead of its argument, so this result is not
			// used.
			return null;
		}

		@Override
		protected void onPostExecute(Song s) {

			StorageHelper storageHelper = new StorageHelper();

			// When storage can't be written, nothing is enqueued and no polling starts.
			if (storageHelper.isExternalStorageAvailableAndWriteable()){

				if (_downloadManager == null){
					_downloadManager = (android.app.DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
				}

				createDirectory();

				String url = song.getStreamUrl();
				// The id is kept on the song because the timer finds the download's row by it.
				final long downloadId = _downloadManager.enqueue(getDownloadRequest(song, url));
				song.setDownloadManagerId(downloadId);
				// TimerTask runs on the Timer's own thread, so listener calls and tagging happen
				// off the main thread.
				final Timer myTimer = new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run() {

						android.app.DownloadManager.Query q = new android.app.DownloadManager.Query();
						q.setFilterById(song.getDownloadManagerId());
						final Cursor cursor = _downloadManager.query(q);
						// A download removed from its notification has no row left, so polling ends.
						if (!cursor.moveToFirst()){
							cursor.close();
							myTimer.cancel();
							return;
						}
						float bytes_downloaded = cursor.getFloat(cursor
								.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						float bytes_total = cursor.getFloat(cursor
								.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

						// For example, 1,500,000 of 3,000,000 bytes gives round(150,000,000 /
						// 3,000,000) = 50.
						final int progress = Math.round(bytes_downloaded * FULL_PROGRESS / bytes_total);
						// if the download failed, report it and stop polling
						int status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
						if (status == android.app.DownloadManager.STATUS_FAILED){
							song.setDownloadProgress(-1);
							if (_progressListener != null){
								_progressListener.onDownloadProgress(song);
							}
							myTimer.cancel();
						}else{
							song.setDownloadProgress(progress);
						}
						if (_progressListener != null){
							_progressListener.onDownloadProgress(song);
						}

						// Cancelling first means no later poll runs while the file is retagged on
						// this thread.
						if (bytes_downloaded == bytes_total){
							myTimer.cancel();
							setProperTags(song);
						}
						cursor.close();
					}
				}, PROGRESS_REFRESH_FIRST_DELAY, PROGRESS_REFRESH_RATE);
			}
		}
	}


	/**
	 * Calls mkdirs at most five times and stops at the first success; if the folder already
	 * exists, no call is made.
	 */
	private void createDirectory(){
		File dir = new File(Environment.getExternalStorageDirectory(), DIR);
		int counter = 5;
		while (counter > 0){
			counter--;
			if (!dir.exists()){
				if (dir.mkdirs()){
					break;
				}
			}
		}
	}



	/**
	 * Called on the polling timer's thread each time a song's progress is recomputed, so
	 * implementations must switch threads themselves before touching views.
	 */
	public interface DownloadProgressListener{
		void onDownloadProgress(Song song);
	}


	/**
	 * Allows Wi-Fi or mobile data, keeps the notification after completion and saves under the
	 * public Music folder with the name from getFileName, which setProperTags must later find
	 * again.
	 */
	private android.app.DownloadManager.Request getDownloadRequest(Song song, String url){
		android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
		request
				.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI
						| android.app.DownloadManager.Request.NETWORK_MOBILE)
				.setTitle(song.getTitle())
				.setDescription(song.getTitle())
				.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
				.setDestinationInExternalPublicDir(DIR, getFileName(song))
				.allowScanningByMediaScanner();

		return  request;
	}


	/**
	 * Slashes become underscores so the title stays one path segment, e.g. "Live/Remix" gives
	 * "Live_Remix.mp3"; a null title gives "null.mp3".
	 */
	private static String getFileName(Song song){
		String title = String.valueOf(song.getTitle());
		return title.replace('/', '_').replace('\\', '_') + FORMAT;
	}


	private void setProperTags(Song song){

		Log.d(TAG, "setProperTags() called with: song = [" + song + "]");
		// This path has to match where getDownloadRequest told the service to save the file, or
		// the file check fails and no tags are written.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + DIR + File.separator + getFileName(song));
		Log.d(TAG, "setProperTags: " + file.exists() + file.getAbsolutePath());
		if (file.exists()){

			Log.d(TAG, "setProperTags: EXISTS");

			Bitmap imgBmp = null;

			try {

				// get() blocks until the image is loaded, which works here because the timer
				// thread calls this method.
				imgBmp = Picasso.with(_context).load(song.getArtworkUrl()).stableKey(song.getArtworkUrl()).get();

				//Convert bitmap to byte array
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The PNG format ignores the quality value, so the image is stored without loss.
				imgBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] albumImage = baos.toByteArray();

				Mp3File mp3file = new Mp3File(file.getPath(), true);
				ID3v2 id3v2Tag;
				if (mp3file.hasId3v2Tag()) {
					id3v2Tag = mp3file.getId3v2Tag();
				} else {
					// mp3 does not have an ID3v2 tag, let's create one..
					id3v2Tag = new ID3v24Tag();
					mp3file.setId3v2Tag(id3v2Tag);
				}

				// Artist, album and album artist are cleared to empty text instead of being copied
				// from the song.
				id3v2Tag.setArtist("");
				id3v2Tag.setAlbum("");
				id3v2Tag.setAlbumArtist("");

				// Set album image byte array and mime-type
				id3v2Tag.setAlbumImage(albumImage , "image/png");

				mp3file.setId3v2Tag(id3v2Tag);

				// For example, ".../Music/Song.mp3" is saved as ".../Music/Song3.mp3", the
				// original is deleted and the copy is renamed back to ".../Music/Song.mp3".
				String path = file.getPath().replace(".mp3", "3.mp3");
				// Save new file
				mp3file.save(path);
				file.delete();
				File file1 = new File(path);
				path = path.replace("3.mp3", DownloadManager.FORMAT);
				file1.renameTo(new File(path));


				scanMedia(path);

			} catch (NullPointerException | NotSupportedException | IOException | InvalidDataException | UnsupportedTagException e) {
				// Any failure is only logged; the media scanner is then not asked to index the
				// file.
				Log.e(TAG, "setProperTags: ", e);
			}
		}
	}


	private void scanMedia(String path){
		// Asks the media scanner to index the one saved file.
		_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

}
