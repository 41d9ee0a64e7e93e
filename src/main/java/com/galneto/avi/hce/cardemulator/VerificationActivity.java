/*
 * Collects a verification code typed by the user, checks locally that it is one to six characters
 * with at least one digit, and only then submits it to the AlleTor identity service. The
 * submission runs on a background thread that blocks on the returned Future while a cancelable
 * progress dialog is shown. Success dismisses the dialog and closes the activity. Each caught
 * failure logs, shows an alert on the UI thread and dismisses the dialog, leaving the screen open
 * so the user can retry. The toolbar's navigation icon also closes the activity.
 */
package com.galneto.avi.hce.cardemulator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.galneto.avi.hce.cardemulator.databinding.ActivityVerificationBinding;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.LoginRequiredException;

import timber.log.Timber;

public class VerificationActivity extends AppCompatActivity {

	private ActivityVerificationBinding mBinding;
	private Pattern mCodePattern;
	/**
	 * Because matches() must consume the whole input, the text has to be one to six characters
	 * (not line terminators), and the lookahead requires a digit somewhere in it. For example,
	 * "ab12" passes, while "abcdef" (no digit) and "1234567" (seven characters) fail.
	 */
	private static final String VALIDATION_CODE_REGEX = "^(?=.*\\d).{1,6}";

	/**
	 * Compiled once per activity instance, so each button click only builds and runs a matcher.
	 */
	public VerificationActivity() {
		mCodePattern = Pattern.compile(VALIDATION_CODE_REGEX);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinding = DataBindingUtil.setContentView(this, R.layout.activity_verification);

		mBinding.txtVerification.requestFocus();

		mBinding.btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String codeAttempt = mBinding.txtVerification.getText().toString();
				// Input that fails the local pattern never reaches the service; it only produces a
				// toast.
				if (isValidCode(codeAttempt)) {
					validateIdentity(codeAttempt);
				} else {
					showErrorMessage();
				}
			}
		});

		setSupportActionBar(mBinding.appBar);
		mBinding.appBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		mBinding.appBar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void showErrorMessage() {
		Toast.makeText(this, getResources().getString(R.string.validation_code_error), Toast.LENGTH_LONG).show();
	}

	private boolean isValidCode(String code) {
		Matcher matcher = mCodePattern.matcher(code);
		return matcher.matches();
	}

	private void validateIdentity(String verification_code) {
		final ProgressDialog ringProgressDialog =
				ProgressDialog.show(
						VerificationActivity.this,
						getString(R.string.progress_verification_title) + " ...",
						getString(R.string.progress_verification_message) + " ...",
						true
				);
		// Cancelling only hides the dialog; the background request keeps running and can still
		// finish the activity when it completes.
		ringProgressDialog.setCancelable(true);
		processRequest(verification_code, ringProgressDialog);
	}


	private void processRequest(final String verification, final ProgressDialog dialog) {
		Thread threadGetIdentities = new Thread(new Runnable() {
			public void run() {
				try {
					// The request is started here, but its outcome is only known through the
					// Future.
					Future<Void> validateIdentityResponse = AlleTor.getExistingInstance().getIdentityService().validateIdentity(verification);
					// Blocks this worker thread until the service completes. A failure inside the
					// service arrives as ExecutionException, and its cause is what gets logged.
					validateIdentityResponse.get();
					dialog.dismiss();
					// Reached only when get() returned without throwing.
					VerificationActivity.this.finish();
				} catch (LoginRequiredException e) {
					Timber.w(e, "Something has gone wrong, user is not logged in.");
					showMessageDialog(getResources().getString(R.string.verification_error));
					dialog.dismiss();
				} catch (InterruptedException e) {
					Timber.w(e, "Verification has been interrupted.");
					showMessageDialog(getResources().getString(R.string.verification_error));
					dialog.dismiss();
				} catch (ExecutionException e) {
					Timber.w(e.getCause(), "Verification has failed.");
					showMessageDialog(getResources().getString(R.string.verification_error));
					dialog.dismiss();
				}
			}
		});

		threadGetIdentities.start();

	}

	/**
	 * Can be called from the worker thread in processRequest because building and showing the
	 * alert both happen inside runOnUiThread.
	 */
	private void showMessageDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// build alert dialog
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VerificationActivity.this);
				dialogBuilder.setMessage(message);
				dialogBuilder.setCancelable(true);

				dialogBuilder.setPositiveButton(VerificationActivity.this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

				dialogBuilder.create().show();

			}
		});

	}

}
