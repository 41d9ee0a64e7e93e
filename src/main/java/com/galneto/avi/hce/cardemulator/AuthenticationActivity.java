package com.galneto.avi.hce.cardemulator;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galneto.avi.hce.cardemulator.app.MaceApp;

import alletor.nedapaccess.com.AlleTor;

import timber.log.Timber;

/**
 * Asks the user for the device credential before a personal reader is opened, and answers the
 * SDK's reader access request for the reader address it was started with.
 */
public class AuthenticationActivity extends AppCompatActivity {

	private static final int CONFIRM_CREDENTIAL_REQUEST = 1;

	private String mReaderAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReaderAddress = getIntent().getStringExtra(MaceApp.AUTHENTICATION_READER_ADDRESS);

		// A recreated screen is already waiting for the credential screen's answer.
		if (savedInstanceState == null) {
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			Intent intent = km.createConfirmDeviceCredentialIntent(getString(R.string.authenticate_title),
					getString(R.string.authenticate_message));
			if (intent != null) {
				startActivityForResult(intent, CONFIRM_CREDENTIAL_REQUEST);
			} else {
				// no secure lock screen to ask with, so access is given as MaceApp does
				answer(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONFIRM_CREDENTIAL_REQUEST) {
			answer(resultCode == RESULT_OK);
		}
	}

	private void answer(boolean authorized) {
		Timber.d("Reader access for %s authorized: %s", mReaderAddress, authorized);
		if (authorized) {
			AlleTor.getExistingInstance().getBLEService().readerAccessAuthorized(mReaderAddress);
		} else {
			AlleTor.getExistingInstance().getBLEService().readerAccessDenied(mReaderAddress);
		}
		finish();
	}
}
