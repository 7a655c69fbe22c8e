/*
 * Butter Knife binder that runs when SongListActivity calls ButterKnife.bind. It looks up the
 * recycler view, loading spinner and blur image by id in the inflated layout and assigns them to
 * the activity's fields. unbind clears the same three fields.
 */
package com.taldeza.musicloaderomega.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.taldeza.musicloaderomega.R;

// Generated code from Butter Knife. Do not modify!
public class SongListActivity$$ViewBinder<T extends SongListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the quoted field, when the id is absent, so the activity's
    // layout must already be set before binding.
    view = finder.findRequiredView(source, R.id.activity_song_list_recyclerview, "field '_recyclerView'");
    target._recyclerView = finder.castView(view, R.id.activity_song_list_recyclerview, "field '_recyclerView'");
    view = finder.findRequiredView(source, R.id.activity_song_list_loading, "field '_loading'");
    target._loading = finder.castView(view, R.id.activity_song_list_loading, "field '_loading'");
    view = finder.findRequiredView(source, R.id.activity_song_list_blur, "field '_blurView'");
    target._blurView = finder.castView(view, R.id.activity_song_list_blur, "field '_blurView'");
  }

  @Override public void unbind(T target) {
    target._recyclerView = null;
    target._loading = null;
    target._blurView = null;
  }
}
