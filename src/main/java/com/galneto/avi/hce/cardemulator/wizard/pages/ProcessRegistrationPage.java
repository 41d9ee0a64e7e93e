package com.galneto.avi.hce.cardemulator.wizard.pages;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.galneto.avi.hce.cardemulator.wizard.model.ModelCallbacks;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.ui.ProcessRegistrationFragment;

/**
 * Used to trigger the registration of the customer.
 */
public class ProcessRegistrationPage extends Page {

    /**
     * True on the sign-up branch, false on login; passed on to the fragment.
     */
    private boolean signup;
    private Context mContext;

    public ProcessRegistrationPage(ModelCallbacks callbacks, String title, boolean signup, Context context) {
        super(callbacks, title);
        this.signup = signup;
        this.mContext = context;
    }

    /**
     * Starts false, and only setCompleted changes it.
     */
    private boolean completed = false;

    /**
     * @return the fragment that shows this page
     */
    @Override
    public Fragment createFragment() {
        // Each call builds a new fragment with the current flag and context.
        return ProcessRegistrationFragment.create(getKey(), signup, mContext);
    }

    /**
     * @return Indicates if this page has been completed, and thus is valid, or is yet to be filled in
     */
    @Override
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(final boolean completed) {
        this.completed = completed;
    }
}
