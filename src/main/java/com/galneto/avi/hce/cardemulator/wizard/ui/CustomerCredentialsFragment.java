package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.wizard.pages.CustomerCredentialsPage;

/**
 * The page where the user enters e-mail address and password, and when registering the password
 * a second time.
 */
public class CustomerCredentialsFragment extends PageFragment {
    private static final String ARG_REGISTERING = "registering";

    public static CustomerCredentialsFragment create(String key) {
        return withKey(new CustomerCredentialsFragment(), key);
    }

    /**
     * @param isRegistering If TRUE the password confirmation field is shown
     * @return this fragment instance
     */
    public CustomerCredentialsFragment isRegistering(boolean isRegistering) {
        getArguments().putBoolean(ARG_REGISTERING, isRegistering);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_customer_credentials, container, false);
        showTitle(rootView);
        bindField(rootView, R.id.email, CustomerCredentialsPage.EMAIL_DATA_KEY);
        bindField(rootView, R.id.password, CustomerCredentialsPage.PASSWORD_DATA_KEY);

        if (getArguments().getBoolean(ARG_REGISTERING)) {
            bindField(rootView, R.id.confirmPassword, CustomerCredentialsPage.CONFIRM_PASSWORD_DATA_KEY);
        } else {
            rootView.findViewById(R.id.confirmPassword).setVisibility(View.GONE);
        }
        return rootView;
    }
}
