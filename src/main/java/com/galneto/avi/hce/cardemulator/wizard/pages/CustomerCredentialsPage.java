package com.galneto.avi.hce.cardemulator.wizard.pages;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.galneto.avi.hce.cardemulator.wizard.model.ModelCallbacks;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.model.PageItem;
import com.galneto.avi.hce.cardemulator.wizard.ui.CustomerCredentialsFragment;

import java.util.List;

/**
 * customer credentials page.
 */
public class CustomerCredentialsPage extends Page {
    public static final String EMAIL_DATA_KEY = "email";
    public static final String PASSWORD_DATA_KEY = "password";
    public static final String CONFIRM_PASSWORD_DATA_KEY = "confirm_password";
    /**
     * Controls the confirmation field, both in the summary and in isCompleted.
     */
    private boolean isRegistering;

    public CustomerCredentialsPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /**
     * @return the fragment that shows this page
     */
    @Override
    public Fragment createFragment() {
        // The fragment gets the flag as it is now, so set it before the page is shown.
        return CustomerCredentialsFragment.create(getKey()).isRegistering(isRegistering);
    }

    /**
     * @param dest Gets all the items for the page that are relevant
     */
    @Override
    public void getPageItems(List<PageItem> dest) {
        dest.add(new PageItem("Email Address", mData.getString(EMAIL_DATA_KEY), getKey(), -1));
        dest.add(new PageItem("Password", mData.getString(PASSWORD_DATA_KEY), getKey(), -1));

        // The confirmation only appears in the summary when registering.
        if (isRegistering) {
            dest.add(new PageItem("Re-enter Password", mData.getString(CONFIRM_PASSWORD_DATA_KEY), getKey(), -1));
        }
    }

    /**
     * @return Indicates if this page has been completed, and thus is valid, or is yet to be filled in
     */
    @Override
    public boolean isCompleted() {
        // Email and password must be non-empty; the confirmation is required only when
        // registering.
        return !TextUtils.isEmpty(mData.getString(EMAIL_DATA_KEY)) &&
                !TextUtils.isEmpty(mData.getString(PASSWORD_DATA_KEY)) &&
                ((isRegistering && !TextUtils.isEmpty(mData.getString(CONFIRM_PASSWORD_DATA_KEY))) || !isRegistering);

    }

    /**
     * Indicate whether this page is for registrations.
     *
     * @param isRegistering If TRUE creation password confirmation will be added
     * @return this page instance
     */
    public CustomerCredentialsPage isRegistering(boolean isRegistering) {
        this.isRegistering = isRegistering;
        return this;
    }
}
