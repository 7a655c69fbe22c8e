package com.taldeza.musicloaderomega.recyclerview;

/**
 * The callback receives the adapter position of the selected row.
 */
public interface OnItemClickListener {

	/**
	 * This Call back method used in recycler view for item selection
	 */
	void onItemClick(int position);

}
