package com.galneto.avi.hce.cardemulator.wizard.pages;

import android.support.v4.app.Fragment;

import com.galneto.avi.hce.cardemulator.wizard.model.ModelCallbacks;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.model.PageItem;
import com.galneto.avi.hce.cardemulator.wizard.ui.WizardStartFragment;

import java.util.List;

/**
 * Wizard intro.
 */
public class WizardStartPage extends Page {

    public WizardStartPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }


    /**
     * @return the fragment that shows this page
     */
    @Override
    public Fragment createFragment() {
        // The intro page stores no data of its own.
        return WizardStartFragment.create(getKey());
    }

    /**
     * The intro page has no items.
     */
    @Override
    public void getPageItems(List<PageItem> dest) {
    }

    /**
     * @return Indicates if this page has been completed, and thus is valid, or is yet to be filled in
     */
    @Override
    public boolean isCompleted() {
        // Always false, so the intro never counts as done.
        return false;
    }
}
