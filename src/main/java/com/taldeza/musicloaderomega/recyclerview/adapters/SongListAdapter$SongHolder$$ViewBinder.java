/*
 * Binds the four views of one song list row to the matching public fields of a SongHolder, and
 * clears them again. bind looks up each view by id in source and casts it to the field's type.
 * findRequiredView fails with the quoted field description when the row layout lacks that id, so
 * the layout and the fields must stay in step. unbind sets each of the four fields back to null.
 */
package com.taldeza.musicloaderomega.recyclerview.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.taldeza.musicloaderomega.R;

public class SongListAdapter$SongHolder$$ViewBinder<T extends SongListAdapter.SongHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_list_item_song_image_view, "field '_imageView'");
    target._imageView = finder.castView(view, R.id.layout_list_item_song_image_view, "field '_imageView'");
    view = finder.findRequiredView(source, R.id.layout_list_item_song_title_view, "field '_titleView'");
    target._titleView = finder.castView(view, R.id.layout_list_item_song_title_view, "field '_titleView'");
    view = finder.findRequiredView(source, R.id.layout_list_item_song_parent, "field '_parentLayout'");
    target._parentLayout = finder.castView(view, R.id.layout_list_item_song_parent, "field '_parentLayout'");
    view = finder.findRequiredView(source, R.id.layout_list_item_song_download, "field '_arrowDownloadButton'");
    target._arrowDownloadButton = finder.castView(view, R.id.layout_list_item_song_download, "field '_arrowDownloadButton'");
  }

  @Override public void unbind(T target) {
    target._imageView = null;
    target._titleView = null;
    target._parentLayout = null;
    target._arrowDownloadButton = null;
  }
}
