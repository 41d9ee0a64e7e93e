/*
 * Builds the page tree for the wizard that signs a user up or logs them in. A welcome page comes
 * first, then a required branch page whose answer picks one of two page sequences. Each sequence
 * ends in a required ProcessRegistrationPage, and a flag tells that page whether to register or
 * sign in. The credentials page is told whether it must also ask for a confirmed password. All
 * titles come from string resources through mContext.
 */
package com.galneto.avi.hce.cardemulator.wizard;

import android.content.Context;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.wizard.model.AbstractWizardModel;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.model.PageList;
import com.galneto.avi.hce.cardemulator.wizard.pages.BranchPage;
import com.galneto.avi.hce.cardemulator.wizard.pages.CustomerCredentialsPage;
import com.galneto.avi.hce.cardemulator.wizard.pages.CustomerInformationPage;
import com.galneto.avi.hce.cardemulator.wizard.pages.ProcessRegistrationPage;
import com.galneto.avi.hce.cardemulator.wizard.pages.WizardStartPage;

/**
 * Wizard model for signing up or logging in.
 */
public class RegistrationWizardModel extends AbstractWizardModel {

    public RegistrationWizardModel(final Context context) {
        super(context);
    }

    /**
     * @return The model for building the page sequence
     */
    @Override
    protected PageList onNewRootPageList() {
        // The root list holds only two pages. The sign-up and login arrays hang under the branch
        // page, each attached to one of its two options, and not in this list.
        return new PageList(new WizardStartPage(this, mContext.getString(R.string.title_welcome)),
                new BranchPage(this, mContext.getString(R.string.title_signup))
                        .addBranch(mContext.getString(R.string.option_new_user), signUp())
                        .addBranch(mContext.getString(R.string.option_existing_user), login())
                        .setRequired(true));
    }

    /**
     * Return the set of pages specific to signing up
     */
    private Page[] signUp() {
        // Three pages in order: first and last name, credentials with a confirm-password field,
        // then the processing step with signup set to true.
        return new Page[]{
                new CustomerInformationPage(this, mContext.getString(R.string.title_names))
                        .setRequired(true),
                new CustomerCredentialsPage(this, mContext.getString(R.string.title_credentials))
                        .isRegistering(true)
                        .setRequired(true),

                new ProcessRegistrationPage(this, mContext.getString(R.string.title_registration), true, mContext)
                        .setRequired(true)
        };
    }

    /**
     * Return the set of pages specific to logging in
     */
    private Page[] login() {
        // Login has no names page. It asks for credentials without confirmation, then uses the
        // same processing page with signup false and a sign-in title.
        return new Page[]{
                new CustomerCredentialsPage(this, mContext.getString(R.string.title_credentials))
                        .isRegistering(false)
                        .setRequired(true),

                new ProcessRegistrationPage(this, mContext.getString(R.string.title_sign_in), false, mContext)
                        .setRequired(true)
        };
    }
}
