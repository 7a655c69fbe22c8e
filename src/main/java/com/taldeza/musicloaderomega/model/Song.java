/*
 * Holds one track's data, filled either by Gson from the JSON keys named in the annotations or by
 * the constructor. Two extra fields carry the state of a running download, which DownloadManager
 * writes on its polling thread while the list adapter reads the progress on the main thread.
 */
package com.taldeza.musicloaderomega.model;

import com.google.gson.annotations.SerializedName;

public class Song{

	@SerializedName("stream_url") private String _streamUrl;
	@SerializedName("artwork_url") private String _artworkUrl;
	@SerializedName("title") private String _title;
	@SerializedName("attachments_uri") private String _attachmentsUri;
	@SerializedName("uri") private String _uri;
	@SerializedName("permalink_url") private String _permalinkUrl;
	@SerializedName("download_url") private String _downloadUrl;
	@SerializedName("user_id") private String _userId;

	/**
	 * Id handed out by the system download service; stays 0 until a download is enqueued.
	 */
	private long _downloadManagerId;

	/**
	 * Volatile because the polling timer writes it and the main thread reads it; -1 means no
	 * download or a failed one, otherwise 0 to 100.
	 */
	private volatile int _downloadProgress = -1;


	public Song(String songName, String artwork_url, String mp3Stream,
			String permalink) {
		// Both URL fields start from the same stream address, as setDownloadUrl later keeps them.
		_downloadUrl = mp3Stream;
		_streamUrl = mp3Stream;
		_title = songName;
		_artworkUrl = artwork_url;
		_permalinkUrl = permalink;
	}

	public long getDownloadManagerId() {
		return _downloadManagerId;
	}

	public void setDownloadManagerId(long downloadManagerId) {
		_downloadManagerId = downloadManagerId;
	}

	/**
	 * Sets the stream URL as well, so later readers of getStreamUrl get the new link.
	 */
	public void setDownloadUrl(String url){
		_downloadUrl = url;
		_streamUrl = url;
	}

	public int getDownloadProgress() {
		return _downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		_downloadProgress = downloadProgress;
	}
	/**
	 * @return the stream_url
	 */
	public String getStreamUrl() {
		return _streamUrl;
	}

	/**
	 * @return the artwork_url
	 */
	public String getArtworkUrl() {
		return _artworkUrl;
	}
	


	/**
	 * @return the title
	 */
	public String getTitle() {
		return _title;
	}
	



	/**
	 * @return the uri
	 */
	public String getUri() {
		return _uri;
	}


	/**
	 * @return the download_url
	 */
	public String getDownloadUrl() {
		return _downloadUrl;
	}

	/**
	 * @return the user_id
	 */
	public String getUserId() {
		return _userId;
	}


	/**
	 * Prints only the title, e.g. Song{Intro}, which is what the download log lines show.
	 */
	@Override
	public String toString() {
		return "Song{" +
				""+_title+""+
				'}';
	}
}
