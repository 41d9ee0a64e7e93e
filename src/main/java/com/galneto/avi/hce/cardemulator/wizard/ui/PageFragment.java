package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.wizard.model.Page;

/**
 * Base of the fragments that show a wizard page: looks up the page by the key it was created with
 * and writes what is typed into the page's data.
 */
public abstract class PageFragment extends Fragment {
    private static final String ARG_KEY = "key";

    protected PageFragmentCallbacks mCallbacks;
    protected Page mPage;

    protected static <T extends PageFragment> T withKey(T fragment, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Shows the page's title in the view with id android.R.id.title.
     */
    protected void showTitle(View rootView) {
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
    }

    /**
     * Shows the page's value under dataKey in the field and stores every change there.
     */
    protected void bindField(View rootView, int fieldId, final String dataKey) {
        EditText field = (EditText) rootView.findViewById(fieldId);
        field.setText(mPage.getData().getString(dataKey));
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPage.getData().putString(dataKey, s.toString());
                mPage.notifyDataChanged();
            }
        });
    }
}
