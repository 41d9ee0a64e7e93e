package com.galneto.avi.hce.cardemulator.cardview.list;

import android.view.View;

import java.util.List;

import alletor.nedapaccess.com.identity.Identity;

/**
 * Interface contract for class to be implemented by extending class
 * <p/>
 * It's the contract between the adapter and the listener; sending refencences of views and selected identity
 */
public interface ListAdapterHolder {

	/**
	 * Keeps list with ref to list views
	 *
	 * @param references of views, list
	 */
	void updateViewReferences(List<View> references);

	/**
	 * On view selected in list
	 *
	 * @param view     view selection
	 * @param position selected position
	 * @param identity selected identity
	 */
	void onIdentitySelected(View view, int position, Identity identity);
}
