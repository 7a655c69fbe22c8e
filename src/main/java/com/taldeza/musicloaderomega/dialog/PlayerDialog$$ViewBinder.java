/*
 * Binds the views of the dialog's layout into a PlayerDialog's fields and sends clicks on the play
 * and download buttons to its handlers. Each view is found by id in the source and cast to its
 * field's type. Its click listener calls back into the target, so bind must run before the target
 * touches any bound field. unbind clears the same five fields again.
 */
package com.taldeza.musicloaderomega.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.fenjuly.library.ArrowDownloadButton;
import com.taldeza.musicloaderomega.R;

public class PlayerDialog$$ViewBinder<T extends PlayerDialog> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws, with the given description in the message, when an id is missing, so
   * the layout passed as source must contain all five views.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dialog_song_title_view, "field '_titleView'");
    target._titleView = finder.castView(view, R.id.dialog_song_title_view, "field '_titleView'");
    view = finder.findRequiredView(source, R.id.dialog_song_artwork_view, "field '_artworkView'");
    target._artworkView = finder.castView(view, R.id.dialog_song_artwork_view, "field '_artworkView'");
    view = finder.findRequiredView(source, R.id.dialog_song_play_button, "field '_playPauseView' and method 'onButtonPressed'");
    target._playPauseView = finder.castView(view, R.id.dialog_song_play_button, "field '_playPauseView'");
    // ButterKnife's debouncing listener drops rapid repeat clicks before doClick runs, so a double
    // tap reaches onButtonPressed only once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onButtonPressed();
      }
    });
    view = finder.findRequiredView(source, R.id.dialog_song_seekbar, "field '_seekBar'");
    target._seekBar = finder.castView(view, R.id.dialog_song_seekbar, "field '_seekBar'");
    view = finder.findRequiredView(source, R.id.dialog_song_download, "field '_arrowDownloadButton' and method 'onDownloadClick'");
    target._arrowDownloadButton = finder.castView(view, R.id.dialog_song_download, "field '_arrowDownloadButton'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onDownloadClick();
      }
    });
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay on the views,
   * still holding the target.
   */
  @Override public void unbind(T target) {
    target._titleView = null;
    target._artworkView = null;
    target._playPauseView = null;
    target._seekBar = null;
    target._arrowDownloadButton = null;
  }
}
