package com.galneto.avi.hce.cardemulator.wizard.pages;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.galneto.avi.hce.cardemulator.wizard.model.ModelCallbacks;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.model.PageItem;
import com.galneto.avi.hce.cardemulator.wizard.ui.CustomerInfoFragment;

import java.util.List;

/**
 * Represents first and last name
 */
public class CustomerInformationPage extends Page {
    /**
     * Keys read from this page's data.
     */
    public static final String FIRSTNAME_DATA_KEY = "firstName";
    public static final String LASTNAME_DATA_KEY = "lastName";

    public CustomerInformationPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /**
     * @return the fragment that shows this page
     */
    @Override
    public Fragment createFragment() {
        return CustomerInfoFragment.create(getKey());
    }

    /**
     * @param dest Gets all the items for the page that are relevant
     */
    @Override
    public void getPageItems(final List<PageItem> dest) {
        // Order here is the order in the summary: first name, then last name.
        dest.add(new PageItem("First Name", mData.getString(FIRSTNAME_DATA_KEY), getKey(), -1));
        dest.add(new PageItem("Last Name", mData.getString(LASTNAME_DATA_KEY), getKey(), -1));
    }

    /**
     * @return Indicates if this page has been completed, and thus is valid, or is yet to be filled in
     */
    @Override
    public boolean isCompleted() {
        // Whitespace-only names count as filled, since TextUtils.isEmpty only checks for null or
        // zero length.
        return !TextUtils.isEmpty(mData.getString(FIRSTNAME_DATA_KEY)) && !TextUtils.isEmpty(mData.getString(LASTNAME_DATA_KEY));
    }
}
