/*
 * Builds the wizard's start page: create tags a new fragment with the given key through withKey,
 * and onCreateView inflates the start layout without attaching it to container, then passes the
 * view to showTitle.
 */
package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneto.avi.hce.cardemulator.R;

/**
 * The wizard's intro page.
 */
public class WizardStartFragment extends PageFragment {

    public static WizardStartFragment create(String key) {
        return withKey(new WizardStartFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_wizard_start, container, false);
        showTitle(rootView);
        return rootView;
    }
}
