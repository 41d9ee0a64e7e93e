package com.galneto.avi.hce.cardemulator.cardview.list;

import android.view.View;

import alletor.nedapaccess.com.identity.Identity;

/**
 * Interface Contract to be implemented by extending class
 */
public interface CardListViewListener {
	/**
	 * Add identity button is clicked
	 */
	void onAddIdentityButtonClicked();

	/**
	 * Card (Identity) in Card List (identities) is clicked
	 *
	 * @param view     view
	 * @param position position in list
	 * @param identity selected identity
	 */
	void onIdentitySelected(View view, int position, Identity identity);
}
