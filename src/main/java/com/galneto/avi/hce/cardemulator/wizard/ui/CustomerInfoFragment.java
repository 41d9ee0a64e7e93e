/*
 * Shows a wizard page with a title and first and last name fields. The page's key is stored by
 * withKey, and bindField writes each edit into the page's data under the CustomerInformationPage
 * keys and notifies the page.
 */
package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.wizard.pages.CustomerInformationPage;

/**
 * The page where a new user enters first and last name.
 */
public class CustomerInfoFragment extends PageFragment {

    public static CustomerInfoFragment create(String key) {
        return withKey(new CustomerInfoFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is added to container by the fragment
        // manager.
        View rootView = inflater.inflate(R.layout.fragment_page_customer_info, container, false);
        showTitle(rootView);
        bindField(rootView, R.id.firstName, CustomerInformationPage.FIRSTNAME_DATA_KEY);
        bindField(rootView, R.id.lastName, CustomerInformationPage.LASTNAME_DATA_KEY);
        return rootView;
    }
}
