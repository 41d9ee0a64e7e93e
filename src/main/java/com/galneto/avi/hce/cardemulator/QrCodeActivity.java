package com.galneto.avi.hce.cardemulator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galneto.avi.hce.cardemulator.fragment.QrCodeFragment;

/**
 * Full-screen QR code of one identity, titled with its name. The extras are handed on to the
 * fragment as its arguments.
 */
public class QrCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(QrCodeFragment.ARG_NAME));
        if (savedInstanceState == null) {
            QrCodeFragment fragment = new QrCodeFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
