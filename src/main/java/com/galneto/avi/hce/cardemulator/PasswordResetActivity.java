package com.galneto.avi.hce.cardemulator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.galneto.avi.hce.cardemulator.databinding.ActivityPasswordResetBinding;

import java.util.concurrent.ExecutionException;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.TooManyRequestsException;

import timber.log.Timber;

/**
 * Shows the user's e-mail address; confirming asks the SDK to send a new password to it.
 */
public class PasswordResetActivity extends AppCompatActivity {

	private ActivityPasswordResetBinding mBinding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinding = DataBindingUtil.setContentView(this, R.layout.activity_password_reset);
		mBinding.setUsername(AlleTor.getExistingInstance().getUserService().getUsername());

		mBinding.buttonConfirmPasswordReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetPassword(mBinding.getUsername());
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

	private void resetPassword(final String emailAddress) {
		// Runs off the UI thread because Future.get() blocks until the SDK answers.
		new Thread(new Runnable() {
			public void run() {
				try {
					AlleTor.getExistingInstance().getUserService().resetPassword(emailAddress).get();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PasswordResetActivity.this, getString(R.string.password_reset_sent), Toast.LENGTH_LONG).show();
							finish();
						}
					});
				} catch (InterruptedException e) {
					Timber.w(e, "Password reset has been interrupted.");
					showMessageDialog(getString(R.string.password_reset_error));
				} catch (ExecutionException e) {
					Timber.w(e.getCause(), "Password reset has failed.");
					if (e.getCause() instanceof TooManyRequestsException) {
						showMessageDialog(getString(R.string.password_reset_too_many_requests));
					} else if (e.getCause() instanceof InvalidArgumentException) {
						showMessageDialog(getString(R.string.password_reset_unknown_address));
					} else {
						showMessageDialog(getString(R.string.password_reset_error));
					}
				}
			}
		}).start();
	}

	/**
	 * Posted to the UI thread because it is called from the reset worker thread.
	 */
	private void showMessageDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PasswordResetActivity.this);
				dialogBuilder.setMessage(message);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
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
