/*
 * Host activities implement these callbacks so wizard page fragments can fetch their page and the
 * model, and request the next page.
 */
package com.galneto.avi.hce.cardemulator.wizard.ui;

import com.galneto.avi.hce.cardemulator.wizard.model.AbstractWizardModel;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;

public interface PageFragmentCallbacks {
    /**
     * The caller casts the returned page to its own page type, as ProcessRegistrationFragment
     * does.
     */
    Page onGetPage(String key);

    AbstractWizardModel onGetModel();

    void onNextPage();
}
